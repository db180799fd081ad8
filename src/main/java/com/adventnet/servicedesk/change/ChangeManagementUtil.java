/*
 * Keeps the ChangeDetails rows read in each thread, keyed by change id, and builds the logged-in
 * user's site and group restriction on a ChangeDetails alias. A single lazily created instance
 * serves all callers.
 */
package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;

public class ChangeManagementUtil {
	private static ChangeManagementUtil changeManagementUtil = null;
	/**
	 * withInitial gives each thread its own empty HashMap on its first get, so no thread sees
	 * another's rows.
	 */
	private static final ThreadLocal<Map<Long, Row>> CHANGE_DETAILS = ThreadLocal.withInitial(HashMap::new);

	public static synchronized ChangeManagementUtil getInstance() {
		if (changeManagementUtil == null) {
			changeManagementUtil = new ChangeManagementUtil();
		}
		return changeManagementUtil;
	}

	/** The ChangeDetails rows read in this thread, by change id. */
	public Map<Long, Row> getChangeDetailsInThreadLocal() {
		return CHANGE_DETAILS.get();
	}

	public void resetChangeDetailsInThreadLocal() {
		// A pooled thread keeps its map until this runs; after remove, the next get starts from a
		// fresh empty map.
		CHANGE_DETAILS.remove();
	}

	/** The logged-in user's site and group scope on an alias of ChangeDetails; null when he may see all changes. */
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String viewId, String tableAlias) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(sdUtil.getUserId(), tableAlias);
		Criteria groupCrit = null;
		// Group scope applies only to users with ViewQueueReq; the alias's GROUPID is matched
		// against the list of the technician's queue ids.
		if (sdUtil.isUserContainsRole("ViewQueueReq")) {
			groupCrit = new Criteria(Column.getColumn(tableAlias, "GROUPID"), sdUtil.getGroupsForTechnician(sdUtil.getUserId()).toArray(), 8);
		}
		// When there is no site scope the group scope is returned alone, and that is null when the
		// user has neither role; otherwise the two are joined with or.
		return siteCrit != null ? siteCrit.or(groupCrit) : groupCrit;
	}
}
