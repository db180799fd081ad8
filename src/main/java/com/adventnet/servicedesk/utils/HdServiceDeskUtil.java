/*
 * Extends ServiceDeskUtil with lookups of status ids, queue technicians, site technicians and user
 * sites. Each lookup runs one query through DataAccessUtil. The queue-technician lookup, the
 * user-site lookup and the site-technician lookup with a site given match ids against a sub-select
 * rather than joining. The status lookup matches on the name alone.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.Map;

public class HdServiceDeskUtil extends ServiceDeskUtil {
	private static HdServiceDeskUtil hdServiceDeskUtil = null;

	/**
	 * This static method hides the parent's: ServiceDeskUtil.getInstance() keeps its own field and
	 * always returns a plain ServiceDeskUtil, never this subclass.
	 */
	public static synchronized HdServiceDeskUtil getInstance() {
		if (hdServiceDeskUtil == null) {
			hdServiceDeskUtil = new HdServiceDeskUtil();
		}
		return hdServiceDeskUtil;
	}

	public Long getStatusID(String statusName) throws Exception {
		// The status name is matched exactly, e.g. isEditableIfClosed looks up Closed this way.
		return (Long) DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, 0)).getFirstValue("StatusDefinition", "STATUSID");
	}

	/** The technicians of a queue, by id. */
	public Map getQueueTechnicians(String queueId) throws Exception {
		// Long.valueOf throws NumberFormatException for a non-numeric queue id, before any query
		// runs.
		Criteria queueCrit = new Criteria(Column.getColumn("QueueTechnician", "QUEUEID"), Long.valueOf(queueId), 0);
		return DataAccessUtil.getInstance().getMap("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), DataAccessUtil.subSelect("QueueTechnician", "TECHNICIANID", queueCrit), 8), "USERID", "NAME");
	}

	/** The technicians of a site by id; all technicians for a null site. */
	public Map getSiteTechnicianAsTree(Long siteId, boolean withGroups) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Technician", 0);
		if (siteId != null) {
			Criteria siteCrit = new Criteria(Column.getColumn("UserSites", "SITEID"), siteId, 0);
			// With a site given, technicians are narrowed to the users that UserSites lists for
			// that site.
			crit = crit.and(new Criteria(Column.getColumn("SDUser", "USERID"), DataAccessUtil.subSelect("UserSites", "USERID", siteCrit), 8));
		}
		return DataAccessUtil.getInstance().getMap("SDUser", crit, "USERID", "NAME");
	}

	/** The sites of a user: id to name. */
	public Map<Long, String> getUserSites(Long userId) throws Exception {
		Criteria userCrit = new Criteria(Column.getColumn("UserSites", "USERID"), userId, 0);
		// Names come from SiteDefinition for the site ids the user holds in UserSites, keyed by
		// SITEID in row order.
		return DataAccessUtil.getInstance().getMap("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), DataAccessUtil.subSelect("UserSites", "SITEID", userCrit), 8), "SITEID", "SITENAME");
	}
}
