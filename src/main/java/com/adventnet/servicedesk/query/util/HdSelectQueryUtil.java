package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class HdSelectQueryUtil {
	private static HdSelectQueryUtil hdSelectQueryUtil = null;

	public static synchronized HdSelectQueryUtil getInstance() {
		if (hdSelectQueryUtil == null) {
			hdSelectQueryUtil = new HdSelectQueryUtil();
		}
		return hdSelectQueryUtil;
	}

	/** The column holds one of the user's sites. */
	public Criteria getSiteCriteria(Long userId, String tableAlias, String columnName) throws Exception {
		return new Criteria(Column.getColumn(tableAlias, columnName), HdServiceDeskUtil.getInstance().getUserSites(userId).keySet().toArray(), 8);
	}

	/**
	 * The requests the logged-in user may see, by role, on the given aliases of WorkOrder, WorkOrderStates and
	 * WorkOrder_Queue; null when he may see all. Every view and report shares this scope.
	 */
	public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String viewName, boolean forReport) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		if ("Requester".equalsIgnoreCase(sdUtil.getUserType())) {
			return new Criteria(Column.getColumn(woAlias, "REQUESTERID"), userId, 0);
		}
		Criteria ownerCrit = new Criteria(Column.getColumn(wosAlias, "OWNERID"), userId, 0);
		if (sdUtil.isUserContainsRole("ViewScopedReq")) {
			return ownerCrit;
		} else if (sdUtil.isUserContainsRole("ViewQueueReq")) {
			return ownerCrit.or(new Criteria(Column.getColumn(queueAlias, "QUEUEID"), sdUtil.getGroupsForTechnician(userId).toArray(), 8));
		} else if (sdUtil.isUserContainsRole("ViewAssociatedSiteData")) {
			return ownerCrit.or(getSiteCriteria(userId, woAlias, "SITEID"));
		}
		return null;
	}
}
