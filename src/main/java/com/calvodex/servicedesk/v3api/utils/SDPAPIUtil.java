/*
 * Answers the API's "links" operation from inside the product. It works out which operations the
 * logged-in user may perform on a task, on a worklog through its task, or on a task list, and
 * wraps them in an APIRequest result. Task rows come from TaskUtil and permission checks from
 * TaskScopeUtils. Any other operation returns an APIRequest carrying only the fromClient flag.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {
	/**
	 * Runs an operation of the API from within the product. The "links" operation says what the logged-in user
	 * may do with a task (a worklog follows its task), or, without an id, with the task list of the URL.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String url, EntityOperation operation, JSONObject inputData, Long userId, String convenienceOperation,
			JSONObject params, boolean isInternal, boolean skipAudit, boolean skipValidation, boolean fromClient, Map headers, boolean isBulk) throws Exception {
		APIRequest apiRequest = new APIRequest();
		apiRequest.requestPolicy.fromClient = fromClient;
		if (!"links".equals(convenienceOperation)) {
			return apiRequest;
		}
		TaskScopeUtils taskScopeUtils = TaskScopeUtils.getInstance();
		List<JSONObject> links = new ArrayList<JSONObject>();
		List<Message> messages = new ArrayList<Message>();
		JSONObject result = new JSONObject();
		if (entityId == null) {
			// /tasks/_links, or /<parents>/<id>/tasks/_links
			String[] path = url.split("/");
			// Fewer than five parts means a general list: "/tasks/_links" splits into three. For
			// "/requests/5/tasks/_links" the parts four and three from the end are requests and 5.
			// A deeper "/projects/1/milestones/2/tasks/_links" gives milestones and 2.
			boolean general = path.length < 5;
			// replaceAll strips one trailing s, so requests becomes request. Long.valueOf throws
			// when the id part is not a number.
			if (taskScopeUtils.isAllowedToAddTask(general ? "general" : path[path.length - 4].replaceAll("s$", ""), general ? null : Long.valueOf(path[path.length - 3]))) {
				links.add(link("add", "post"));
			}
			// For a list, _links is a plain array of links. For a single task it is an object
			// holding a links array.
			result.put("_links", links.toArray(new JSONObject[0]));
		} else {
			Long taskId = entityId;
			if (entityName.endsWith("worklog")) {
				// A worklog's id is a CHARGEID. Its task is found through TaskToCharge, and every
				// check below uses that task.
				taskId = (Long) DataAccessUtil.getInstance().get("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), entityId, 0)).getFirstValue("TaskToCharge", "TASKID");
			}
			TaskUtil taskUtil = TaskUtil.getInstance();
			DataObject task = taskUtil.getTaskDetails(taskId, null);
			String module = (String) task.getFirstValue("TaskDetails", "MODULE");
			Long parentId = taskUtil.getParentId(task);
			Long projectId = (Long) task.getFirstValue("TaskToProjects", "PROJECTID");
			// General tasks are checked against the home page's all-tasks list, and tasks of other
			// modules against their parent's list. The project id is passed as a string.
			Criteria visibleCrit = taskScopeUtils.getTaskListCriteria("general".equals(module) ? "HomeAllTasks" : module, parentId, projectId == null ? null : projectId.toString());
			// The second lookup repeats the first with the visibility criteria added. Self, edit
			// and delete are offered only when the task exists and lies in a list the user can
			// see; otherwise the result carries a Message instead of links.
			if (!task.isEmpty() && !taskUtil.getTaskDetails(taskId, visibleCrit).isEmpty()) {
				links.add(link("self", "get"));
				// Only a milestone task passes its milestone's owner, read with the parent id used
				// as the milestone id; every other module passes null.
				Long milestoneOwner = "milestone".equals(module) ? MileStoneUtil.getInstance().getMileStoneDetails(parentId).getOwnerid() : null;
				Long groupId = (Long) task.getFirstValue("TaskDetails", "GROUPID");
				Long ownerId = (Long) task.getFirstValue("TaskDetails", "OWNERID");
				if (taskScopeUtils.isAllowedToEditTask(module, parentId, milestoneOwner, groupId, ownerId, projectId)) {
					links.add(link("edit", "put"));
				}
				if (taskScopeUtils.isAllowedToDeleteTask(module, parentId, milestoneOwner, groupId, ownerId, projectId)) {
					links.add(link("delete", "delete"));
				}
			} else {
				messages.add(new Message(4002));
			}
			result.put("_links", new JSONObject().put("links", new JSONArray(links)));
		}
		// Messages and result go together as the single entity result. The message list is empty
		// for a list, and for a task the user can see.
		apiRequest.result.er = new APIRequest.EntityResult(Collections.singletonList(new EntityMessages(messages)), result);
		return apiRequest;
	}

	private static JSONObject link(String name, String method) {
		return new JSONObject().put("name", name).put("method", method);
	}

	public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
		// Success means only that an entity result was set. invokeConvenienceOperation sets one on
		// each links call that does not throw.
		return apiRequest.result.er != null;
	}

	public static boolean fromWebClient(APIRequest apiRequest) {
		return apiRequest.requestPolicy.fromWebClient;
	}
}
