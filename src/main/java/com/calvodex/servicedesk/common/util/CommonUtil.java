package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.Map;

public class CommonUtil {
	private static CommonUtil commonUtil = null;

	public static synchronized CommonUtil getInstance() {
		if (commonUtil == null) {
			commonUtil = new CommonUtil();
		}
		return commonUtil;
	}

	/** The technicians a task of the module may be assigned to: those of the parent's site, all for no site. */
	public Map getTaskUserList(String module, Long siteId) throws Exception {
		return HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(siteId, false);
	}
}
