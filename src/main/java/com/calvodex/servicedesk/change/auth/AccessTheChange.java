/*
 * Answers a user's access to a change: whether the change is trashed, whether the user holds any
 * permission on it, which of view, edit, add and approve he holds, and whether he is an
 * administrator. The three permission checks go through getPermissions, which reads the user's
 * ChangeUserPermission rows for the change, narrowed to one stage when a stage is given. Trash
 * checks share the change-details map returned by
 * ChangeManagementUtil.getChangeDetailsInThreadLocal.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AccessTheChange {
	private static AccessTheChange accessTheChange = null;

	public static synchronized AccessTheChange getInstance() {
		if (accessTheChange == null) {
			accessTheChange = new AccessTheChange();
		}
		return accessTheChange;
	}

	public boolean isTrashedChange(Long changeId) throws Exception {
		Map<Long, Row> changes = ChangeManagementUtil.getInstance().getChangeDetailsInThreadLocal();
		// The ChangeDetails row is read only while the map has no entry for the id; later calls
		// that use the same map reuse the stored row.
		if (!changes.containsKey(changeId)) {
			changes.put(changeId, DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0)).getRow("ChangeDetails"));
		}
		// A change counts as trashed only when its row exists and its DELETEDTIME is set.
		return changes.get(changeId) != null && changes.get(changeId).get("DELETEDTIME") != null;
	}

	public boolean isUserAssociatedToChange(Long changeId, Long userId) throws Exception {
		// The stage is null, so a permission held in any stage makes the user associated.
		return !getPermissions(changeId, userId, null).isEmpty();
	}

	/** {"MAIN": {view, edit, add, approve}}: the user's permissions on the change in the stage. */
	public HashMap<String, Hashtable> getUIPermissionsForChange(Object request, Object response, String changeId, Long stageId, Long userId) throws Exception {
		// Long.valueOf throws NumberFormatException for a changeId that is not a number.
		List permissions = getPermissions(Long.valueOf(changeId), userId, stageId);
		Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
		for (String permission : new String[] {"view", "edit", "add", "approve"}) {
			// All four keys are always present, each false when the user lacks it. Any other
			// permission names are left out.
			mainVals.put(permission, permissions.contains(permission));
		}
		HashMap<String, Hashtable> authVals = new HashMap<String, Hashtable>();
		authVals.put("MAIN", mainVals);
		return authVals;
	}

	public boolean isSuperUser(String userId, String changeId) throws Exception {
		// The user's SDAdmin role alone decides the result, which is the same for every change.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(userId));
	}

	public boolean isUserHasSpecificPermission(Object request, Long changeId, Long stageId, Long userId, String permission) throws Exception {
		return getPermissions(changeId, userId, stageId).contains(permission);
	}

	public Long getStageId(String stageName) throws Exception {
		return ChangeAdminUtil.getInstance().getStageId(stageName);
	}

	/** The user's permissions on the change, in the stage or, for a null stage, in any. */
	private List getPermissions(Long changeId, Long userId, Long stageId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ChangeUserPermission", "CHANGEID"), changeId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ChangeUserPermission", "USERID"), userId, 0));
		if (stageId != null) {
			crit = crit.and(new Criteria(Column.getColumn("ChangeUserPermission", "STAGEID"), stageId, 0));
		}
		// The keys of the returned map become the list. Map keys are distinct, so a permission
		// held in several stages appears only once.
		return new ArrayList(DataAccessUtil.getInstance().getMap("ChangeUserPermission", crit, "PERMISSION", "STAGEID").keySet());
	}
}
