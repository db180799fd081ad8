package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDependencyUtil {
	/**
	 * Puts the task's dependencies (the tasks it waits on) on its JSON. Those of all the given tasks are read in
	 * one query and kept on the request, so that the other tasks of a list read none.
	 */
	public static void addDependencyDetails(APIRequest apiRequest, List<Long> taskIds, EntityBeanObject taskJSON) throws Exception {
		Map<Long, JSONArray> dependencies = (Map<Long, JSONArray>) apiRequest.getTransientValue("taskDependencies");
		if (dependencies == null || !dependencies.containsKey(taskJSON.getId())) {
			dependencies = new HashMap<Long, JSONArray>();
			for (Long taskId : taskIds) {
				dependencies.put(taskId, new JSONArray());
			}
			Iterator rows = DataAccessUtil.getInstance().get("TaskDependency", new Criteria(Column.getColumn("TaskDependency", "TASKID"), taskIds.toArray(), 8)).getRows("TaskDependency");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				dependencies.get(row.getLong("TASKID")).put(new JSONObject().put("id", row.get("PREDECESSORID")));
			}
			apiRequest.setTransientValue("taskDependencies", dependencies);
		}
		taskJSON.put("dependencies", dependencies.get(taskJSON.getId()));
	}
}
