/*
 * Loads the sample SQL script into the database and sets the credential of user 2, with the roles
 * read for him from UserRoles. It then runs three task-module calls in order. First it queries
 * TaskDetails under the home-list scope criteria and prints each task's id and title. Next it asks
 * whether the user may edit the tasks of request 500. Last it renders one task row through the
 * list path of the API transformer. The credential has to be in place before the scope calls,
 * because ServiceDeskUtil reads the user id and roles from AuthUtil's credential.
 */
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.transformer.TaskTransformer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Logs technician Tom in to the sample service desk and prints what a few jobs of the task module return for him. */
public class TaskExample {
	public static void main(String[] args) throws Exception {
		// The script must run first: every later call reads the tables it fills, such as UserRoles
		// on the next line.
		DataAccess.getConnection().createStatement().execute("RUNSCRIPT FROM 'example/sample.sql'");
		// getUserId and the one-argument isUserContainsRole read this credential, so it must be
		// set before any scope check.
		AuthUtil.setUserCredential(new Credential(2L, ServiceDeskUtil.getInstance().getRolesForUser(2L)));
		TaskScopeUtils taskScopeUtils = TaskScopeUtils.getInstance();

		SelectQueryImpl homeList = new SelectQueryImpl(Table.getTable("TaskDetails"));
		// Only TASKID and TITLE are selected, which is all the loop below prints.
		homeList.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		homeList.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
		homeList.setCriteria(taskScopeUtils.getTaskListCriteria("HomeAllTasks", null, null));
		System.out.println("Tom's home task list:");
		for (Iterator rows = DataAccessUtil.getInstance().get(homeList).getRows("TaskDetails"); rows.hasNext();) {
			Row row = (Row) rows.next();
			System.out.println("  " + row.get("TASKID") + " " + row.get("TITLE"));
		}

		System.out.println("May Tom edit the tasks of request 500? " + taskScopeUtils.isAllowedToEditTask("request", 500L, 100L, null, null));

		APIRequest apiRequest = new APIRequest();
		apiRequest.entity = Entity.getByName("task");
		apiRequest.requestPolicy.fromWebClient = true;
		// The request is stored per thread, so APIContext.getAPIRequest returns it only in this
		// thread.
		APIContext.setAPIRequest(apiRequest);
		String[] fields = {"title", "associated_entity", "request", "description"};
		// One row keyed by task id 1000; its values line up by index with fields, so title is
		// Replace disk, associated_entity is request, request is 500 and description is the HTML.
		Map<Long, Object[]> rows = Map.of(1000L, new Object[] {"Replace disk", "request", 500L, "<p>The disk of the <b>mail server</b> is failing.</p>"});
		System.out.println("Task 1000 as the API renders it in a list:");
		// request_task registers request as a field that refers to the request entity, and the
		// default putInJSONObject turns such an id into that entity's partial object;
		// getJSONObject(0) prints the single row.
		System.out.println("  " + new TaskTransformer(Entity.getByName("request_task")).transformList(apiRequest, rows, fields, new ListInfo(List.of("dependencies")), null).getJSONObject(0));
	}
}
