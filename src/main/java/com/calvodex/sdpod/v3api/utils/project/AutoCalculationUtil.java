/*
 * Answers two yes-or-no project settings. Each is looked up by category and parameter among the
 * GlobalConfig rows of ServiceDeskUtil's global config cache.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The projects' settings in GlobalConfig (category Project); a setting is off unless its value is true. */
public class AutoCalculationUtil {
	public static boolean isAutoClose() throws Exception {
		return isSettingOn("AutoClose");
	}

	public static boolean isTopBottomPropagation() throws Exception {
		return isSettingOn("TopBottomPropagation");
	}

	private static boolean isSettingOn(String parameter) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Project", 0);
		crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
		Row row = ServiceDeskUtil.getInstance().getGlobalConfigCache().getRow("GlobalConfig", crit);
		// The match ignores case, so TRUE or True turn a setting on. A missing row or a null value
		// leaves it off, because equalsIgnoreCase(null) is false.
		return row != null && "true".equalsIgnoreCase((String) row.get("PARAMVALUE"));
	}
}
