/*
 * Looks up a change stage's id by its name in the ChangeStage table, through one shared instance
 * that is created lazily on the first call.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class ChangeAdminUtil {
	private static ChangeAdminUtil changeAdminUtil = null;

	public static synchronized ChangeAdminUtil getInstance() {
		if (changeAdminUtil == null) {
			changeAdminUtil = new ChangeAdminUtil();
		}
		return changeAdminUtil;
	}

	/**
	 * AccessTheChange.getStageId delegates here. The result is the STAGEID of the first
	 * ChangeStage row whose NAME equals the given name.
	 */
	public Long getStageId(String stageName) throws Exception {
		return (Long) DataAccessUtil.getInstance().get("ChangeStage", new Criteria(Column.getColumn("ChangeStage", "NAME"), stageName, 0)).getFirstValue("ChangeStage", "STAGEID");
	}
}
