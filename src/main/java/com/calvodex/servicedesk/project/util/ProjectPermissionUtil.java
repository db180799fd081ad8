package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class ProjectPermissionUtil {
	private static ProjectPermissionUtil projectPermissionUtil = null;

	public static synchronized ProjectPermissionUtil getInstance() {
		if (projectPermissionUtil == null) {
			projectPermissionUtil = new ProjectPermissionUtil();
		}
		return projectPermissionUtil;
	}

	/** A permission (a role such as AddProjectTask) holds for the milestone's or the task's owner, and on the projects of getProjectsWith. */
	public Boolean isUserPermittedTo(String permission, Long projectId, Long milestoneOwnerId, Long taskOwnerId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (userId.equals(milestoneOwnerId) || userId.equals(taskOwnerId)) {
			return true;
		}
		Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), getProjectsWith(permission), 8));
		return DataAccessUtil.getInstance().get("ProjectDetails", crit).containsTable("ProjectDetails");
	}

	/** The tasks of the visible projects on the alias of TaskToProjects, narrowed to a project and a milestone when given. */
	public Criteria getProjectScopeCriteria(String listName, String tableAlias, Long projectId, Long milestoneId) throws Exception {
		Criteria crit = getViewCriteriaForReports("ViewProject", tableAlias);
		if (projectId != null) {
			crit = crit.and(new Criteria(Column.getColumn(tableAlias, "PROJECTID"), projectId, 0));
		}
		return milestoneId == null ? crit : crit.and(new Criteria(Column.getColumn(tableAlias, "MILESTONEID"), milestoneId, 0));
	}

	public boolean isUserAllowedToViewProjectsTab() {
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewProject");
	}

	/** The projects on which the user holds the permission, on the alias's PROJECTID. */
	public Criteria getViewCriteriaForReports(String permission, String tableAlias) throws Exception {
		return new Criteria(Column.getColumn(tableAlias, "PROJECTID"), getProjectsWith(permission), 8);
	}

	/** The projects the user owns, and those he is a member of when he holds the permission's role. */
	private DerivedColumn getProjectsWith(String permission) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "OWNERID"), userId, 0);
		if (ServiceDeskUtil.getInstance().isUserContainsRole(permission)) {
			Criteria memberCrit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 0);
			crit = crit.or(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), DataAccessUtil.subSelect("ProjectMembers", "PROJECTID", memberCrit), 8));
		}
		return DataAccessUtil.subSelect("ProjectDetails", "PROJECTID", crit);
	}
}
