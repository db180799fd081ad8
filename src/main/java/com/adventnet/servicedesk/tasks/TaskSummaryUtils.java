/*
 * Widens a task list's criteria so it also takes in the tasks linked to projects within the user's
 * project scope. It works through one lazily created instance.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

public class TaskSummaryUtils {
	private static TaskSummaryUtils taskSummaryUtils = null;

	public static synchronized TaskSummaryUtils getInstance() {
		if (taskSummaryUtils == null) {
			taskSummaryUtils = new TaskSummaryUtils();
		}
		return taskSummaryUtils;
	}

	/** Adds the tasks of the projects the user may see to the criteria of a task list. */
	public Criteria getProjectScopeCriteria(Criteria criteria, String listName) throws Exception {
		Criteria projectCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", null, null);
		// The result is the given criteria or TASKID in a sub-select of TaskToProjects.TASKID
		// filtered by the project scope, so a task is listed if it matches either.
		return criteria.or(new Criteria(Column.getColumn("TaskDetails", "TASKID"), DataAccessUtil.subSelect("TaskToProjects", "TASKID", projectCrit), 8));
	}
}
