package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TaskUtil {
	private static TaskUtil taskUtil = null;
	/** The table that links a module's tasks to their parent, and the parent's id column in it. */
	private static final Map<String, String[]> PARENT_TABLES = new LinkedHashMap<String, String[]>();

	static {
		PARENT_TABLES.put("request", new String[] {"WorkOrderToTaskDetails", "WORKORDERID"});
		PARENT_TABLES.put("problem", new String[] {"ProblemToTaskDetails", "PROBLEMID"});
		PARENT_TABLES.put("change", new String[] {"ChangeToTaskDetails", "CHANGEID"});
		PARENT_TABLES.put("release", new String[] {"ReleaseToTasks", "RELEASEID"});
		PARENT_TABLES.put("project", new String[] {"TaskToProjects", "PROJECTID"});
		PARENT_TABLES.put("milestone", new String[] {"TaskToProjects", "MILESTONEID"});
	}

	public static synchronized TaskUtil getInstance() {
		if (taskUtil == null) {
			taskUtil = new TaskUtil();
		}
		return taskUtil;
	}

	/** The task's TaskDetails row and its links to its parent, when it matches the criteria (null for none). */
	public DataObject getTaskDetails(Long taskId, Criteria criteria) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		for (String column : new String[] {"TASKID", "MODULE", "OWNERID", "GROUPID"}) {
			query.addSelectColumn(Column.getColumn("TaskDetails", column));
		}
		Set<String> joined = new HashSet<String>();
		for (String[] parent : PARENT_TABLES.values()) {
			query.addSelectColumn(Column.getColumn(parent[0], parent[1]));
			if (joined.add(parent[0])) {
				query.addJoin(new Join("TaskDetails", parent[0], new String[] {"TASKID"}, new String[] {"TASKID"}, 1));
			}
		}
		query.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, 0).and(criteria));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The id of the task's parent, from getTaskDetails; null for a general task. */
	public Long getParentId(DataObject task) throws Exception {
		String[] parent = PARENT_TABLES.get(task.getFirstValue("TaskDetails", "MODULE"));
		return parent == null ? null : (Long) task.getFirstValue(parent[0], parent[1]);
	}

	/** The task's path in the API, such as /requests/5/tasks/7, or /tasks/7 for a general task. */
	public String getFullPath(String entityName, Long taskId) throws Exception {
		DataObject task = getTaskDetails(taskId, null);
		String module = (String) task.getFirstValue("TaskDetails", "MODULE");
		String listUrl = PARENT_TABLES.containsKey(module) ? "/" + getTaskListUrl(module, getParentId(task), (Long) task.getFirstValue("TaskToProjects", "PROJECTID")) : "";
		return listUrl + "/tasks/" + taskId;
	}

	/** The tasks of one parent of the module, null for a module whose tasks have no parent. */
	public SelectQueryImpl getTaskModuleBaseSQL(Long itemId, String module) {
		String[] parent = PARENT_TABLES.get(module);
		if (parent == null) {
			return null;
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addJoin(new Join("TaskDetails", parent[0], new String[] {"TASKID"}, new String[] {"TASKID"}, 2));
		query.setCriteria(new Criteria(Column.getColumn(parent[0], parent[1]), itemId, 0));
		return query;
	}

	public static List<Long> getIDListFromResultObject(Entity entity, Map<Long, Object[]> resultObj) {
		return new ArrayList<Long>(resultObj.keySet());
	}

	public String getEstimatedEffortDisplayValue(Long days, Long hours, Long minutes) {
		return days + " days " + hours + " hours " + minutes + " minutes";
	}

	/** The URL of the parent's task list without "/tasks", such as requests/5 or projects/1/milestones/2. */
	public String getTaskListUrl(String module, Long associatedEntityId, Long grandParentId) {
		return ("milestone".equals(module) ? "projects/" + grandParentId + "/" : "") + module + "s/" + associatedEntityId;
	}

	/** Puts a short plain-text summary of the description. */
	public void addSummary(JSONObject entityJSON) {
		String description = entityJSON.optString("description", null);
		if (description != null) {
			String text = description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			entityJSON.put("summary", text.length() > 100 ? text.substring(0, 100) + "..." : text);
		}
	}

	/** The entity's id, with its name, title and display id where the bean has them. */
	public JSONObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject entityJSON) {
		JSONObject partial = new JSONObject().put("id", entityJSON.get("id"));
		for (String key : new String[] {"name", "title", "display_id"}) {
			partial.putOpt(key, entityJSON.opt(key));
		}
		return partial;
	}
}
