/*
 * Answers questions about the logged-in user and the installation. The user id and the credential
 * roles come from AuthUtil. The user type, stored roles and queue groups are read from the tables.
 * Licensed modules and editions come from LicenseManager. Configured classes and queue lists come
 * from GlobalConfig and QueueDefinition. The thread's credential must be set before getUserId,
 * getUserType or the one-argument isUserContainsRole is called.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.license.LicenseManager;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {
	private static ServiceDeskUtil serviceDeskUtil = null;

	public static synchronized ServiceDeskUtil getInstance() {
		if (serviceDeskUtil == null) {
			serviceDeskUtil = new ServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	/** An instance of the class registered under the key in GlobalConfig (category UtilClass), else of the default class; null when there is neither. */
	public static Object getUtilClassInstance(String key, String defaultClassName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UtilClass", 0);
		crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), key, 0));
		// The category UtilClass and the parameter must both match; the PARAMVALUE found is used
		// as a class name.
		Object className = DataAccessUtil.getInstance().get("GlobalConfig", crit).getFirstValue("GlobalConfig", "PARAMVALUE");
		className = className != null ? className : defaultClassName;
		// The class needs an accessible no-argument constructor; reflection failures such as
		// ClassNotFoundException propagate to the caller.
		return className == null ? null : Class.forName((String) className).getDeclaredConstructor().newInstance();
	}

	public boolean isModuleEnabled(String module) {
		return LicenseManager.isModuleLicensed(module);
	}

	public static boolean isMSPOrSCP() {
		// True when either edition is licensed.
		return LicenseManager.isEditionLicensed("MSP") || LicenseManager.isEditionLicensed("SCP");
	}

	public Long getUserId() {
		return AuthUtil.getUserCredential().getUserId();
	}

	public String getUserType() throws Exception {
		// Runs one query per call for the current user id.
		return (String) DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), getUserId(), 0)).getFirstValue("SDUser", "USERTYPE");
	}

	public boolean isUserContainsRole(String role) {
		// Checks the roles carried in the credential, while the two-argument form reads UserRoles
		// on every call; the two can differ.
		return AuthUtil.getUserCredential().getRoles().contains(role);
	}

	public boolean isUserContainsRole(String role, Long userId) throws Exception {
		return getRolesForUser(userId).contains(role);
	}

	public List getRolesForUser(Long userId) throws Exception {
		// Role names are the map's keys, so a role listed twice for the user appears once; only
		// the keys are kept.
		return new ArrayList(DataAccessUtil.getInstance().getMap("UserRoles", new Criteria(Column.getColumn("UserRoles", "USERID"), userId, 0), "ROLENAME", "USERID").keySet());
	}

	public ArrayList getGroupsForTechnician(Long technicianId) throws Exception {
		// The same key approach gives the distinct QUEUEID values of the technician, in row order.
		return new ArrayList(DataAccessUtil.getInstance().getMap("QueueTechnician", new Criteria(Column.getColumn("QueueTechnician", "TECHNICIANID"), technicianId, 0), "QUEUEID", "TECHNICIANID").keySet());
	}

	public DataObject getGlobalConfigCache() throws Exception {
		// Passes no criteria, so the whole GlobalConfig table is requested.
		return DataAccessUtil.getInstance().get("GlobalConfig", null);
	}

	/** All queues by site: {"QueueOfSites":[{"siteId":{"queueId":"queue name"}}]}. */
	public String getQueuesForSitesAsJSONString() throws Exception {
		JSONObject sites = new JSONObject();
		Iterator rows = DataAccessUtil.getInstance().get("QueueDefinition", null).getRows("QueueDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// Site ids become string keys; a null SITEID becomes the key "null" through
			// String.valueOf.
			String siteId = String.valueOf(row.get("SITEID"));
			if (!sites.has(siteId)) {
				sites.put(siteId, new JSONObject());
			}
			sites.getJSONObject(siteId).put(String.valueOf(row.get("QUEUEID")), row.get("QUEUENAME"));
		}
		// E.g. queues 1 Hardware and 2 Network on site 7 give
		// {"QueueOfSites":[{"7":{"1":"Hardware","2":"Network"}}]}, with all sites in one object
		// inside a one-element array.
		return new JSONObject().put("QueueOfSites", new JSONArray().put(sites)).toString();
	}
}
