/*
 * Reads a milestone's MileStoneDetails row into a MileStoneForm holding its project and owner ids,
 * through one shared instance that is created lazily. getParentProjectID uses the same read and
 * keeps only the project id.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;

public class MileStoneUtil {
	private static MileStoneUtil mileStoneUtil = null;

	public static synchronized MileStoneUtil getInstance() {
		if (mileStoneUtil == null) {
			mileStoneUtil = new MileStoneUtil();
		}
		return mileStoneUtil;
	}

	public MileStoneForm getMileStoneDetails(Long milestoneId) throws Exception {
		// One query supplies both fields, each taken as the first value of its column.
		DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneId, 0));
		return new MileStoneForm((Long) dob.getFirstValue("MileStoneDetails", "PROJECTID"), (Long) dob.getFirstValue("MileStoneDetails", "OWNERID"));
	}

	public Long getParentProjectID(Long milestoneId) throws Exception {
		// Each call queries the table again; nothing is cached.
		return getMileStoneDetails(milestoneId).getProjectid();
	}
}
