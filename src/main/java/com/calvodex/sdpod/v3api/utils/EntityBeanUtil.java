package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;

public class EntityBeanUtil {
	/** A bean of the entity holding only its id; a TaskBean for the task entities. */
	public static EntityBeanObject getTempObject(Entity entity, Long id) {
		EntityBeanObject bean = entity.getName().endsWith("task") ? new TaskBean() : new EntityBeanObject();
		bean.put("id", id);
		return bean;
	}
}
