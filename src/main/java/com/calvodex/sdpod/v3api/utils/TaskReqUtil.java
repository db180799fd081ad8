/*
 * Reads a request template's setting for whether requesters may see the tasks of its requests,
 * through one shared instance that is created lazily on the first call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class TaskReqUtil {
	private static TaskReqUtil taskReqUtil = null;

	public static synchronized TaskReqUtil getInstance() {
		if (taskReqUtil == null) {
			taskReqUtil = new TaskReqUtil();
		}
		return taskReqUtil;
	}

	/** Whether the request template shows its requests' tasks to requesters; false when unset. */
	public boolean getCanRequesterViewTasksConfig(Long templateId) throws Exception {
		// Boolean.TRUE.equals turns a null or non-Boolean column value into false, so a null value
		// is never unboxed.
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("RequestTemplate", new Criteria(Column.getColumn("RequestTemplate", "TEMPLATEID"), templateId, 0)).getFirstValue("RequestTemplate", "SHOW_TASKS_TO_REQUESTER"));
	}
}
