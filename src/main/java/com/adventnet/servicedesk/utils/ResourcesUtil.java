package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class ResourcesUtil {
	private static ResourcesUtil resourcesUtil = null;

	public static synchronized ResourcesUtil getInstance() {
		if (resourcesUtil == null) {
			resourcesUtil = new ResourcesUtil();
		}
		return resourcesUtil;
	}

	/** Writes the rows given to the data object's updateRow back to the database. */
	public void update(DataObject dataObject) throws Exception {
		DataAccess.update(dataObject);
	}
}
