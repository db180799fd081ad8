package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class ProblemAndChangeUtil {
	private static ProblemAndChangeUtil problemAndChangeUtil = null;

	public static synchronized ProblemAndChangeUtil getInstance() {
		if (problemAndChangeUtil == null) {
			problemAndChangeUtil = new ProblemAndChangeUtil();
		}
		return problemAndChangeUtil;
	}

	/** Whether the logged-in user may see the entity (such as a Problem) under his site and group scope. */
	public boolean checkSiteRestriction(String tableName, Long entityId) throws Exception {
		String idColumn = tableName.toUpperCase() + "ID";
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addJoin(new Join(tableName, tableName + "ToQueue", new String[] {idColumn}, new String[] {idColumn}, 1));
		Criteria siteCrit = getSiteRestrictionCriteria(ServiceDeskUtil.getInstance().getUserId(), tableName);
		Criteria groupCrit = getGroupRestrictionCriteria(tableName);
		Criteria crit = new Criteria(Column.getColumn(tableName, idColumn), entityId, 0);
		query.setCriteria(crit.and(siteCrit != null ? siteCrit.or(groupCrit) : groupCrit));
		return DataAccessUtil.getInstance().get(query).containsTable(tableName);
	}

	/** The user's sites on the alias when he is site-scoped, else null. */
	public Criteria getSiteRestrictionCriteria(Long userId, String tableAlias) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userId)) {
			return null;
		}
		return HdSelectQueryUtil.getInstance().getSiteCriteria(userId, tableAlias, "SITEID");
	}

	/** The logged-in user's groups on the module's queue table (such as ProblemToQueue) when he is queue-scoped, else null. */
	public Criteria getGroupRestrictionCriteria(String module) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (!sdUtil.isUserContainsRole("ViewQueueReq")) {
			return null;
		}
		return new Criteria(Column.getColumn(module + "ToQueue", "QUEUEID"), sdUtil.getGroupsForTechnician(sdUtil.getUserId()).toArray(), 8);
	}
}
