/*
 * Gives the groups a technician belongs to, as a Vector built from ServiceDeskUtil's groups,
 * through one shared instance that is created lazily.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Vector;

public class TechAutoAssignUtil {
	private static TechAutoAssignUtil techAutoAssignUtil = null;

	public static synchronized TechAutoAssignUtil getInstance() {
		if (techAutoAssignUtil == null) {
			techAutoAssignUtil = new TechAutoAssignUtil();
		}
		return techAutoAssignUtil;
	}

	/** The queues (groups) the technician belongs to. */
	public Vector getQueueForTech(Long technicianId) throws Exception {
		// A new Vector is built, so callers may change the result without touching the collection
		// it was copied from.
		return new Vector(ServiceDeskUtil.getInstance().getGroupsForTechnician(technicianId));
	}
}
