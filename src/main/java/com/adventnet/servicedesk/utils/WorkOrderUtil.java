package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;

public class WorkOrderUtil {
	private static WorkOrderUtil workOrderUtil = null;

	public static synchronized WorkOrderUtil getInstance() {
		if (workOrderUtil == null) {
			workOrderUtil = new WorkOrderUtil();
		}
		return workOrderUtil;
	}

	/**
	 * The request's WorkOrder and WorkOrderStates rows when the logged-in user may see it within the view, else null.
	 * @param criteria further criteria on the request, or null
	 * @param join a further join that the criteria needs, or null
	 */
	public DataObject checkUserAccessPersmission(Long workOrderId, String viewName, Criteria criteria, Join join, boolean forReport) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		for (String column : new String[] {"WORKORDERID", "REQUESTERID", "SITEID", "TEMPLATEID"}) {
			query.addSelectColumn(Column.getColumn("WorkOrder", column));
		}
		for (String column : new String[] {"WORKORDERID", "STATUSID", "OWNERID"}) {
			query.addSelectColumn(Column.getColumn("WorkOrderStates", column));
		}
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
		query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
		if (join != null) {
			query.addJoin(join);
		}
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0).and(criteria);
		query.setCriteria(crit.and(HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", viewName, forReport)));
		DataObject woDO = DataAccessUtil.getInstance().get(query);
		return woDO.containsTable("WorkOrder") ? woDO : null;
	}

	/** A closed request may be edited only by a user with the EditClosedRequest role. */
	public boolean isEditableIfClosed(Long workOrderId) throws Exception {
		Object statusId = getRequestValue("WorkOrderStates", "STATUSID", workOrderId, "WORKORDERID");
		return !HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(statusId) || ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
	}

	/** One column of the row whose id column holds the id. */
	public Object getRequestValue(String tableName, String columnName, Long id, String idColumn) throws Exception {
		return DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, 0)).getFirstValue(tableName, columnName);
	}
}
