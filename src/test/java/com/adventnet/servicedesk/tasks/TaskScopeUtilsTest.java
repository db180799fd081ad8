/*
 * Tests TaskScopeUtils against the rows of data.sql. The tests cover which tasks each user's scope
 * and list criteria select, the view, add, edit and delete checks on tasks and their parents,
 * moves to a new site, the groups and technicians offered, report criteria, link-based
 * permissions, and replacing the class through GlobalConfig. A test logs a user in first wherever
 * the outcome depends on who asks. Tests that change data rely on DatabaseTest reloading
 * everything before the next test.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Users of data.sql: 1 admin, 2 Tom (queue 100, site 10), 3 Sam (own requests), 4 and 5 requesters, 6 Sid (site 20). */
public class TaskScopeUtilsTest extends DatabaseTest {

	/**
	 * An empty subclass. The last test registers it by name to check that getInstance builds the
	 * configured class.
	 */
	public static class CustomTaskScopeUtils extends TaskScopeUtils {
	}

	@Test
	public void scopeCriteriaFollowTheTechniciansViewRole() throws Exception {
		login(2);
		// For Tom, both criteria are expected to select the same six tasks.
		assertEquals(List.of(1000L, 1002L, 1008L, 1009L, 1010L, 1011L), tasks(scope.getScopeCriteriaForUser()));
		assertEquals(List.of(1000L, 1002L, 1008L, 1009L, 1010L, 1011L), tasks(scope.getTaskAssignedCriteria()));
		login(6);
		// Sid is expected to get only task 1007.
		assertEquals(List.of(1007L), tasks(scope.getScopeCriteriaForUser()));
		login(1);
		// The admin is expected to get null criteria rather than a narrowing condition.
		assertNull(scope.getScopeCriteriaForUser());
	}

	@Test
	public void tasksOfUnlicensedModulesAreLeftOut() throws Exception {
		login(2);
		// The three module criteria are joined with and, so a task is listed only when it passes
		// all three. Task 1000 passes, while 1009 and 1010 are expected to drop out.
		List<Long> tasks = tasks(scope.getTaskCriteriaForChangeModule().and(scope.getTaskCriteriaForReleaseModule()).and(scope.getTaskCriteriaForProblemModule()));
		assertTrue(tasks.contains(1000L));
		assertFalse(tasks.contains(1009L) || tasks.contains(1010L));
	}

	@Test
	public void viewPermissionOnTheParent() throws Exception {
		login(4);
		assertTrue(TaskScopeUtils.userAllowedToViewEntity("request", 500L));
		assertFalse(TaskScopeUtils.userAllowedToViewEntity("request", 501L));
		// For Notifications on the same request, the last argument alone turns the answer from
		// false to true.
		assertFalse(TaskScopeUtils.userAllowedToViewEntity("Notifications", 500L, false, false));
		assertTrue(TaskScopeUtils.userAllowedToViewEntity("Notifications", 500L, false, true));
		login(3);
		// For Sam, request 501 is visible when the third argument is false and hidden when it is
		// true.
		assertTrue(TaskScopeUtils.userAllowedToViewEntity("request", 501L, false));
		assertFalse(TaskScopeUtils.userAllowedToViewEntity("request", 501L, true));
		assertFalse(TaskScopeUtils.userAllowedToViewEntity("PurchaseRequest", 1L));
		// login reads the roles again, so the inserted EditClosedRequest role counts only after
		// the next login, when the true case turns visible.
		update("INSERT INTO UserRoles VALUES (3, 'EditClosedRequest')");
		login(3);
		assertTrue(TaskScopeUtils.userAllowedToViewEntity("request", 501L, true));
		login(1);
		assertTrue(TaskScopeUtils.userAllowedToViewEntity("PurchaseRequest", 1L));
		// Even the admin is expected to be refused each of these modules. The module name serves
		// as the failure message.
		for (String unlicensed : new String[] {"problem", "change", "release"}) {
			assertFalse(unlicensed, TaskScopeUtils.userAllowedToViewEntity(unlicensed, 300L));
		}
	}

	@Test
	public void attachmentsShowWhereTheTaskTemplateShowsTheField() throws Exception {
		login(2);
		assertTrue(TaskScopeUtils.USerAllowedToViewAttachment(2L, 500L));
		// Changing FIELD_ID on every Task_ReqDefaultProps row is expected to hide the attachment
		// from Tom on the same request.
		update("UPDATE Task_ReqDefaultProps SET FIELD_ID = 5");
		assertFalse(TaskScopeUtils.USerAllowedToViewAttachment(2L, 500L));
	}

	@Test
	public void addEditAndDeletePermissions() throws Exception {
		login(2);
		assertTrue(scope.isAllowedToAddTask("general", null));
		assertTrue(scope.isAllowedToAddTask("request", 500L));
		assertFalse(scope.isAllowedToAddTask("request", 502L));
		assertFalse(scope.isAllowedToAddTask("problem", 300L));
		assertTrue(scope.isAllowedToAddTask("project", 700L));
		assertFalse(scope.isAllowedToAddTask("project", 701L));
		// Edit is checked through both its five- and six-argument forms; delete only through its
		// six-argument form.
		assertTrue(scope.isAllowedToEditTask("request", 500L, 100L, null, null));
		assertTrue(scope.isAllowedToDeleteTask("request", 500L, null, 100L, null, null));
		login(3);
		assertFalse(scope.isAllowedToEditTask("request", 501L, 101L, 3L, null));
		login(6);
		// Sid may not add to project 700, but may add to its milestone 800 and edit a task there.
		assertFalse(scope.isAllowedToAddTask("project", 700L));
		assertTrue(scope.isAllowedToAddTask("milestone", 800L));
		assertTrue(scope.isAllowedToEditTask("milestone", 800L, 6L, null, null, 700L));
		login(4);
		// Requester 4 is refused adding and deleting general tasks as well as editing in the
		// milestone.
		assertFalse(scope.isAllowedToAddTask("general", null));
		assertFalse(scope.isAllowedToDeleteTask("general", null, null, null, null, null));
		assertFalse(scope.isAllowedToEditTask("milestone", 800L, 6L, null, null, 700L));
	}

	@Test
	public void parentExistsAndItsSite() throws Exception {
		assertTrue(scope.isParentEntityExists("general", null));
		assertTrue(scope.isParentEntityExists("request", 500L));
		assertFalse(scope.isParentEntityExists("request", 999L));
		assertEquals(Long.valueOf(20), scope.getTaskParentEntitySite("request", 502L));
		assertEquals(Long.valueOf(700), scope.getTaskParentEntitySite("milestone", 800L));
		assertNull(scope.getTaskParentEntitySite("foo", 1L));
		// An unknown module makes isParentEntityExists throw, while getTaskParentEntitySite
		// returns null for it. A missing request makes getTaskParentEntitySite throw a message
		// naming the id.
		assertEquals("Tasks cannot be associated with foo.", assertThrows(Exception.class, () -> scope.isParentEntityExists("foo", 1L)).getMessage());
		assertEquals("There is no request with the ID 999.", assertThrows(Exception.class, () -> scope.getTaskParentEntitySite("request", 999L)).getMessage());
	}

	@Test
	public void taskListsOfAParentAndOfTheHomePage() throws Exception {
		login(2);
		assertEquals(List.of(1000L, 1008L), tasks(scope.getTaskListCriteria("request", 500L, null)));
		assertEquals(List.of(), tasks(scope.getTaskListCriteria("request", 502L, null)));
		assertEquals(List.of(1004L, 1005L), tasks(scope.getTaskListCriteria("project", 700L, null)));
		// Milestone 800's list is one of the two tasks in project 700's list.
		assertEquals(List.of(1005L), tasks(scope.getTaskListCriteria("milestone", 800L, null)));
		// The home list is wrapped with addRequestTrashCriteria before the query. Requester 4 is
		// expected to get an empty home list.
		assertEquals(List.of(1000L, 1002L, 1004L, 1005L, 1008L), tasks(scope.addRequestTrashCriteria(scope.getTaskListCriteria("HomeAllTasks", null, null))));
		login(4);
		assertEquals(List.of(), tasks(scope.getTaskListCriteria("HomeAllTasks", null, null)));
	}

	@Test
	public void taskScopingSettingTurnsScopingOff() throws Exception {
		assertTrue(scope.checkIfTaskScopingEnabled());
		// Scoping is on by default. An include_technician_scope row set to FALSE turns it off,
		// after which Tom's scope criteria come back null, as the admin's do.
		update("INSERT INTO GlobalConfig VALUES ('task_list', 'include_technician_scope', 'FALSE')");
		assertFalse(scope.checkIfTaskScopingEnabled());
		login(2);
		assertNull(scope.getScopeCriteriaForUser());
	}

	@Test
	public void tasksFollowTheirParentToANewSite() throws Exception {
		login(1);
		Map moved = scope.getGroupTechForTask("request", 20L, 100L, 6L);
		// Moving to site 20 is expected to map group 100 to 200 and keep owner 6.
		assertEquals(Map.of("GROUPID", 200L, "OWNERID", 6L), moved);
		// After request 500 moves to site 20, task 1000 follows with group 200, while task 1008
		// follows without a group or owner.
		scope.modifyGroupTechOnSiteChange(20L, 500L, "request");
		Row task = task(1000L);
		assertEquals(List.of(20L, 200L), List.of(task.get("SITEID"), task.get("GROUPID")));
		task = task(1008L);
		assertEquals(20L, task.get("SITEID"));
		assertNull(task.get("GROUPID"));
		assertNull(task.get("OWNERID"));
	}

	/**
	 * Reads one TaskDetails row straight from the table, with no scope criteria applied.
	 */
	private static Row task(long taskId) throws Exception {
		return DataAccessUtil.getInstance().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, 0)).getRow("TaskDetails");
	}

	@Test
	public void nonEditableRowsOfTheTaskList() throws Exception {
		login(3);
		// Each row holds the values of the columns named below, in the same order. For Sam, tasks
		// 1000, 1001 and 1006 are expected to be non-editable, while 1003 and 1004 stay editable.
		Object[][] rows = {{"request", 1000L, null, 100L, 500L, null, null}, {"request", 1001L, 3L, 101L, 501L, null, null}, {"general", 1003L, 3L, null, null, null, null},
				{"project", 1004L, 3L, null, null, 700L, null}, {"project", 1006L, 1L, null, null, 701L, null}};
		CVTableModelImpl model = new CVTableModelImpl(rows, new Object[] {"MODULE", "TASKID", "OWNERID", "GROUPID", "WORKORDERID", "PROJECTID", "MILESTONEID_IDValue"});
		assertEquals(List.of(1000L, 1001L, 1006L), scope.getNonEditableTaskList(new TransformerContext(model)));
		login(6);
		// For Sid, the milestone task of project 700 stays editable, while the project task 1004
		// does not.
		Object[][] sameProject = {{"milestone", 1005L, null, null, null, 700L, 800L}, {"project", 1004L, 3L, null, null, 700L, null}};
		model = new CVTableModelImpl(sameProject, new Object[] {"MODULE", "TASKID", "OWNERID", "GROUPID", "WORKORDERID", "PROJECTID", "MILESTONEID_IDValue"});
		assertEquals(List.of(1004L), scope.getNonEditableTaskList(new TransformerContext(model)));
	}

	@Test
	public void groupsAndTechniciansOfferedForATask() throws Exception {
		login(2);
		// The form's first entity map names the parent through associated_entity and through a key
		// of that name.
		SDPAPIForm form = new SDPAPIForm(List.of(Map.of("associated_entity", "request", "request", 502L)));
		// True asks for the allowed groups, keyed by string ids; false asks for the technicians,
		// keyed by Long ids.
		assertEquals(Map.of("200", "Hardware"), scope.getTaskGroupTechAllowedValues(form, true));
		assertEquals(Map.of(1L, "Admin", 6L, "Sid"), scope.getTaskGroupTechAllowedValues(form, false));
		assertEquals(Set.of(100L, 101L), scope.getTaskGroupAllowedValues("general", null).keySet());
		// Project 10 is expected to offer no groups at all.
		assertEquals(Map.of(), scope.getTaskGroupAllowedValues("project", 10L));
	}

	@Test
	public void modulesAllowedForTheUser() throws Exception {
		login(2);
		assertEquals(List.of("request"), scope.getModulesAllowedForUser());
		login(1);
		// The admin's four modules are compared as a set, because their order is not asserted.
		assertEquals(Set.of("request", "problem", "change", "release"), new HashSet(scope.getModulesAllowedForUser()));
	}

	@Test
	public void changePermissionsInAStage() throws Exception {
		login(2);
		// Change ids are passed as strings. In the Planning stage of change 400, Tom and the admin
		// may edit and Sid may not.
		assertTrue(scope.getUserScopeForEntity("change", "Planning", "400").get("edit"));
		login(6);
		assertFalse(scope.getUserScopeForEntity("change", "Planning", "400").get("edit"));
		login(1);
		assertTrue(scope.getUserScopeForEntity("change", "Planning", "400").get("edit"));
		assertFalse(scope.getUserScopeForEntity("change", "Planning", "401").get("edit"));
		// For a request, the scope map is expected to be empty.
		assertTrue(scope.getUserScopeForEntity("request", null, "500").isEmpty());
	}

	@Test
	public void requestersSeeTasksWhereTheTemplateAllows() throws Exception {
		// The template setting is checked per request. Requester 4 then sees request 500's tasks
		// and none of request 502's.
		assertTrue(scope.canRequesterViewTasks(500L));
		assertFalse(scope.canRequesterViewTasks(502L));
		login(4);
		assertEquals(List.of(1000L, 1008L), tasks(scope.getTaskListCriteria("request", 500L, null)));
		assertEquals(List.of(), tasks(scope.getTaskListCriteria("request", 502L, null)));
	}

	@Test
	public void reportCriteriaOfTasksAndWorklogs() throws Exception {
		login(2);
		SelectQueryImpl taskReport = new SelectQueryImpl(Table.getTable("TaskDetails", "taskdet"));
		taskReport.addSelectColumn(Column.getColumn("taskdet", "TASKID"));
		// Each report query is built on an aliased table and takes its whole criteria from
		// getCriteriaForModuleReports. The ids are read back under the real table names.
		taskReport.setCriteria(scope.getCriteriaForModuleReports("TaskDetails", "task"));
		assertEquals(List.of(1000L, 1002L, 1004L, 1005L, 1008L), ids(taskReport, "TaskDetails", "TASKID"));
		SelectQueryImpl worklogReport = new SelectQueryImpl(Table.getTable("ChargesTable", "chargestable"));
		worklogReport.addSelectColumn(Column.getColumn("chargestable", "CHARGEID"));
		worklogReport.setCriteria(scope.getCriteriaForModuleReports("ChargesTable", "worklog"));
		assertEquals(List.of(9000L), ids(worklogReport, "ChargesTable", "CHARGEID"));
	}

	@Test
	public void permissionThroughTheLinks() throws Exception {
		login(2);
		JSONObject params = new JSONObject();
		// With a list of operations given, the check passes and records the user's allowed
		// operations in params under allowedOperations, delete among them.
		assertTrue(scope.isUserPermitted("task", 1000L, "requests/500/tasks", new JSONObject(), new JSONArray().put("edit"), params, false));
		assertTrue(params.getJSONObject("allowedOperations").has("delete"));
		// A null list of operations also passes for the same task.
		assertTrue(scope.isUserPermitted("task", 1000L, "requests/500/tasks", new JSONObject(), null, new JSONObject(), false));
		assertFalse(scope.isUserPermitted("task", 1007L, "requests/502/tasks", new JSONObject(), new JSONArray().put("get"), new JSONObject(), false));
		// With no id and the last flag set, the add operation on request 500's task list is
		// checked.
		assertTrue(scope.isUserPermitted("task", null, "requests/500/tasks", new JSONObject(), new JSONArray().put("add"), new JSONObject(), true));
		// Worklogs follow their task's visibility: the worklog under task 1000 is visible, and the
		// one under task 1007 is not.
		assertTrue(scope.isUserPermitted("base_worklog", 9000L, "tasks/1000/worklogs", new JSONObject(), new JSONArray().put("get"), new JSONObject(), false));
		assertFalse(scope.isUserPermitted("base_worklog", 9001L, "tasks/1007/worklogs", new JSONObject(), new JSONArray().put("get"), new JSONObject(), false));
		assertTrue(scope.isUserPermittedToViewTaskHistory(1000L));
		assertFalse(scope.isUserPermittedToViewTaskHistory(1007L));
	}

	@Test
	public void siteOfAnEntity() throws Exception {
		assertEquals(Long.valueOf(20), scope.getAssociatedSiteId("request", 502L));
		// Task 1002 is expected to give site 0, and a missing request to give null.
		assertEquals(Long.valueOf(0), scope.getAssociatedSiteId("task", 1002L));
		assertNull(scope.getAssociatedSiteId("request", 999L));
	}

	@Test
	public void aRegisteredClassReplacesTaskScopeUtils() throws Exception {
		// The subclass is registered by class name under UtilClass and TASK_SCOPE_UTIL.
		update("INSERT INTO GlobalConfig VALUES ('UtilClass', 'TASK_SCOPE_UTIL', ?)", CustomTaskScopeUtils.class.getName());
		java.lang.reflect.Field instance = TaskScopeUtils.class.getDeclaredField("taskScopeUtils");
		instance.setAccessible(true);
		// Clearing the private static taskScopeUtils field by reflection makes getInstance build a
		// new instance.
		instance.set(null, null);
		try {
			assertTrue(TaskScopeUtils.getInstance() instanceof CustomTaskScopeUtils);
		} finally {
			// The field is cleared again, so that later tests build a fresh instance instead of
			// getting the subclass.
			instance.set(null, null);
		}
	}
}
