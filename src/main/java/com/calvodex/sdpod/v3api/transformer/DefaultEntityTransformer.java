package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/** Renders an entity's field values as its JSON. */
public class DefaultEntityTransformer {
	protected final Entity entity;

	public DefaultEntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/** Called by the list path before the rows of a list are transformed. */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
	}

	/** The list path: each row (its id and the values of the fields, in order) rendered as the entity's JSON. */
	public JSONArray transformList(APIRequest apiRequest, Map<Long, Object[]> resultObj, String[] fieldNames, ListInfo listInfo, NavigationInfo navInfo) throws Exception {
		initListRendering(apiRequest, resultObj);
		JSONArray list = new JSONArray();
		for (Map.Entry<Long, Object[]> row : resultObj.entrySet()) {
			Map<String, Object> additionalInfo = new LinkedHashMap<String, Object>();
			for (int i = 0; i < fieldNames.length; i++) {
				additionalInfo.put(fieldNames[i], row.getValue()[i]);
			}
			EntityBeanObject entityJSON = EntityBeanUtil.getTempObject(entity, row.getKey());
			transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
			list.put(entityJSON);
		}
		return list;
	}

	/** Fills each field given in additionalInfo (field name to value, in order) through putInJSONObject. */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		for (Object entry : additionalInfo.entrySet()) {
			Map.Entry field = (Map.Entry) entry;
			putInJSONObject(entityJSON, entity.getField((String) field.getKey()), field.getValue(), listInfo);
		}
	}

	/** Puts the value; the id held by a field that refers to an entity goes in as that entity's partial object. */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		if (field.getRefEntity() != null && value != null) {
			value = TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), EntityBeanUtil.getTempObject(field.getRefEntity(), (Long) value));
		}
		entityJSON.put(field.getName(), value);
	}
}
