package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/** How a request reached its entity: the parent it was asked under, as in /requests/5/tasks. */
public class NavigationInfo {
	private final EntityBeanObject parentBean;

	public NavigationInfo(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
	}

	public EntityBeanObject getParentBean() {
		return parentBean;
	}
}
