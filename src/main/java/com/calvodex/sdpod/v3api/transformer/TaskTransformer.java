/*
 * Reshapes task JSON after the default entity transformer has rendered it. It adds dependency
 * details, an effort display value and, for web or client requests, a base URL and a summary. It
 * also strips fields that do not fit the task's associated module or the request.
 * initListRendering stores the listed task IDs as a transient request value, which
 * transformEntityJSON reads when a list requires "dependencies". putInJSONObject changes how
 * technician and parent fields are filled unless auto-close or top-bottom propagation is active.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTransformer extends DefaultEntityTransformer {

	/**
	 * The ID list saved here is passed whole to the dependency lookup for every list row, so it
	 * must be set before list rows are transformed.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj){
		apiRequest.setTransientValue("taskIDs", TaskUtil.getIDListFromResultObject(entity, resultObj));
	}
	
	public TaskTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		if(listInfo != null){
			entityJSON.setPartialObject(false);
		}
		
		String module=entityJSON.optString("associated_entity");
		
		// Only single-task responses for general tasks drop the group fields; list rows keep them.
		if(listInfo==null && module != null && module.equals("general")){
			entityJSON.remove("group");
			entityJSON.remove("marked_group");
		}

		if(listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("dependencies")) {
			TaskDependencyUtil.addDependencyDetails(apiRequest, (List<Long>) apiRequest.getTransientValue("taskIDs"), entityJSON);
		}

		if(apiRequest != null && apiRequest.inputData.isKeyInInclude("dependencies")) {
			TaskDependencyUtil.addDependencyDetails(apiRequest, Arrays.asList(entityJSON.getId()), entityJSON);
		}
		// optLong yields 0 for a missing part, so an effort object holding only hours is formatted
		// with zero days and minutes.
		if(entityJSON.has("estimated_effort")) {
			JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
			Long estimated_days = estimatedObjects.optLong("days");
			Long estimated_hours = estimatedObjects.optLong("hours");
			Long estimated_minutes = estimatedObjects.optLong("minutes");
			
			estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
		}

		// Without a required-field list, links to other modules are dropped. For example, module
		// "milestone" keeps milestone and project but loses request, problem, change and release.
		if(listInfo==null || listInfo.getRequiredFields()==null){
			removeNonAssociatedEntityFields(module,entityJSON);
		}

		if(entityJSON.has("estimated_effort_ms")){
			entityJSON.remove("estimated_effort_ms");
		}

		if(navInfo == null){
			entityJSON.remove("index");
		}
		
		if (SDPAPIUtil.fromWebClient(apiRequest) ||  apiRequest.requestPolicy.fromClient) {
			// adding baseURL for task lists
			if ("task".equals(apiRequest.entity.getName())) {
				if (listInfo != null) {
					String baseURL = "";
					TaskBean bean = (TaskBean) entityJSON;
					// General tasks get the bare "tasks" base URL. Milestone tasks also pass their
					// project ID, so the list URL can include the grandparent.
					if (!"general".equals(module)) {
						Long grandParentId = "milestone".equals(module) ? bean.getReferEntityID("project") : null;
						baseURL = TaskUtil.getInstance().getTaskListUrl(module, bean.getAssociatedEntityId(), grandParentId) + "/";
					}
					entityJSON.put("baseURL", baseURL + "tasks");
				}
			}

			TaskUtil.getInstance().addSummary(entityJSON);
		}

		// Site is kept only when a caller has set isSiteNeeded or the request comes from the web
		// client.
		if(apiRequest.getTransientValue("isSiteNeeded") == null && !SDPAPIUtil.fromWebClient(apiRequest) && entityJSON.optJSONObject("site") != null) {
			entityJSON.remove("site");
		}

		// In lists, actual_end_time survives only when it is explicitly required.
		if(listInfo != null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("actual_end_time") && entityJSON.has("actual_end_time")) {
			entityJSON.remove("actual_end_time");
		}
	}
	
	private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON){
		List<String> associatedEntityFields=Arrays.asList("request","problem","change","release","milestone","project");
		for(String field: associatedEntityFields){
			if(!field.equals(associatedEntityName)){
				if("milestone".equals(associatedEntityName) && "project".equals(field)){continue;} //Milestone tasks keep the project field.
				entityJSON.remove(field);
			}
		}
	}
	
	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// Both overrides below apply only while auto-close and top-bottom propagation are off;
		// otherwise default handling is used.
		if( !AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isTopBottomPropagation()) {
			if ("technician".equals(field.getName())) {
				// Technician mirrors the owner object already in the bean, or null when there is
				// no owner.
				entityJSON.put(field.getName(), entityJSON.optJSONObject("owner"));
				return ;
			}
			
			NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
			
			if(navInfo != null && entity.getName().startsWith(field.getName())){
				
				EntityBeanObject parentBean = navInfo.getParentBean();
				// A parent bean with at most one key is too sparse, so a temporary object for the
				// referenced entity is built from the value used as its ID.
				if(parentBean != JSONObject.NULL && parentBean != null && parentBean.length() <= 1){
					parentBean = EntityBeanUtil.getTempObject(field.getRefEntity(), (Long)value);
				}
				
				entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean));
				return;
			}
		}
		super.putInJSONObject(entityJSON, field, value, listInfo);
	}
}
