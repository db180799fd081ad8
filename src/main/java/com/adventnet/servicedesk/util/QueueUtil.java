/*
 * Reads a site's queues from QueueDefinition as a map of queue id to queue name.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Map;

public class QueueUtil {
	private static QueueUtil queueUtil = null;

	public static synchronized QueueUtil getInstance() {
		if (queueUtil == null) {
			queueUtil = new QueueUtil();
		}
		return queueUtil;
	}

	/**
	 * Delegates with fromCache set to true and returns the same map under the raw Map type.
	 */
	public Map getAllQueues(Long siteId) throws Exception {
		return getAllQueues(siteId, true);
	}

	/** The queues of a site: id to name. */
	public Map<Long, String> getAllQueues(Long siteId, boolean fromCache) throws Exception {
		// The map's keys keep the order in which the rows come back, since getMap fills a
		// LinkedHashMap.
		return DataAccessUtil.getInstance().getMap("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0), "QUEUEID", "QUEUENAME");
	}
}
