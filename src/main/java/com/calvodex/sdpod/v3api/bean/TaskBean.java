package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class TaskBean extends EntityBeanObject {
	/** The id of the entity the task refers to under that name, such as its project. */
	public Long getReferEntityID(String entityName) {
		JSONObject reference = optJSONObject(entityName);
		return reference == null ? null : reference.optLong("id");
	}

	public Long getAssociatedEntityId() {
		return getReferEntityID(optString("associated_entity"));
	}
}
