package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AdminOperationalUtil {
	private static AdminOperationalUtil adminOperationalUtil = null;

	public static synchronized AdminOperationalUtil getInstance() {
		if (adminOperationalUtil == null) {
			adminOperationalUtil = new AdminOperationalUtil();
		}
		return adminOperationalUtil;
	}

	/** The site whose settings of the type the site refers to; the site itself when it refers to none. */
	public Long getReferedSiteID(Long siteId, int settingType) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SiteReferral", "SITEID"), siteId, 0);
		crit = crit.and(new Criteria(Column.getColumn("SiteReferral", "SETTINGTYPE"), settingType, 0));
		Long referredSiteId = (Long) DataAccessUtil.getInstance().get("SiteReferral", crit).getFirstValue("SiteReferral", "REFERREDSITEID");
		return referredSiteId != null ? referredSiteId : siteId;
	}
}
