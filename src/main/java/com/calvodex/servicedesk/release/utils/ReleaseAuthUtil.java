/*
 * Decides whether a user may see a release. It looks up the release by id with a role-based scope
 * criterion added to the lookup. getRestrictedScopeCriteriaForUser builds that scope and can also
 * narrow other ReleaseDetails queries.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;

public class ReleaseAuthUtil {
	private static ReleaseAuthUtil releaseAuthUtil = null;

	public static synchronized ReleaseAuthUtil getInstance() {
		if (releaseAuthUtil == null) {
			releaseAuthUtil = new ReleaseAuthUtil();
		}
		return releaseAuthUtil;
	}

	public boolean canView(Long releaseId, Long userId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, 0);
		crit = crit.and(getRestrictedScopeCriteriaForUser(ServiceDeskUtil.getInstance().getRolesForUser(userId), userId));
		// The release is visible when the scoped query returns at least one ReleaseDetails row.
		return DataAccessUtil.getInstance().get("ReleaseDetails", crit).containsTable("ReleaseDetails");
	}

	/** The releases a user may see by his roles: his own, and those of his sites when site-scoped; null when all. */
	public Criteria getRestrictedScopeCriteriaForUser(List roles, Long userId) throws Exception {
		Criteria ownerCrit = new Criteria(Column.getColumn("ReleaseDetails", "OWNERID"), userId, 0);
		// ViewAssociatedSiteData is checked first, so it wins over the other two roles. The user
		// then sees releases he owns or releases of his sites.
		if (roles.contains("ViewAssociatedSiteData")) {
			return ownerCrit.or(HdSelectQueryUtil.getInstance().getSiteCriteria(userId, "ReleaseDetails", "SITEID"));
		}
		// With ViewScopedReq or ViewQueueReq the user is limited to releases he owns. With none of
		// the three roles, no restriction is returned.
		return roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") ? ownerCrit : null;
	}
}
