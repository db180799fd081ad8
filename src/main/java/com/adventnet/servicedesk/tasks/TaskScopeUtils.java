/*
 * Decides which tasks the logged-in user may see, add, edit or delete, and builds the query
 * criteria that limit task lists and task and worklog reports to that scope. Each permission check
 * first branches on the task's associated entity (general, project, milestone, request, problem,
 * change or release). It then combines role checks from the user's credential, per-module licence
 * checks and entity-specific access checks. List and report methods compose Criteria objects and
 * sub-queries over TaskDetails and the link tables, adding licence and trash conditions on top. A
 * lazily created singleton, which a registered util class can replace, also sets the shared static
 * messageUtil and cmAcc helpers used by the error and change paths, while other helpers move task
 * groups and owners when a parent's site changes and read allowed operations from the API links
 * endpoint.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskScopeUtils {
	private static Logger logger = Logger.getLogger(TaskScopeUtils.class.getName());

	/**
	 * Singleton slot filled once by getInstance; it may hold a subclass returned by the registered
	 * util class rather than a plain TaskScopeUtils.
	 */
	private static TaskScopeUtils taskScopeUtils = null;
	private static MessageUtil messageUtil = null;
	/**
	 * Change access helper shared by the static and instance change checks. It stays null until
	 * getInstance has run, so getChangeModuleAccess and the change branches depend on that call
	 * having happened first.
	 */
	private static AccessTheChange cmAcc = null;


	/**
	 * Synchronized so that concurrent first calls create only one instance and set messageUtil and
	 * cmAcc once. When nothing is registered under TASK_SCOPE_UTIL, a plain TaskScopeUtils is
	 * created instead.
	 */
	public static synchronized TaskScopeUtils getInstance() throws Exception {
		if (taskScopeUtils == null) {
			//Client code can override TaskScopeUtils through the registered util class.
			ServiceDeskUtil.getInstance(); 
			taskScopeUtils = (TaskScopeUtils) ServiceDeskUtil.getUtilClassInstance("TASK_SCOPE_UTIL", null);
			if(taskScopeUtils == null){
				taskScopeUtils = new TaskScopeUtils();
			}
			messageUtil = MessageUtil.getInstance();
			cmAcc = AccessTheChange.getInstance();
		}
		return taskScopeUtils;
	}

	/**
	 * Returns null when task scoping is off or the user holds none of the three scoped roles, so a
	 * null result adds no restriction. Otherwise the owner criterion is the base, and the roles
	 * are tested in a fixed order. ViewScopedReq keeps owner-only scope, ViewQueueReq ORs in the
	 * technician's queues, and ViewAssociatedSiteData ORs in the site criterion. A user holding
	 * both ViewScopedReq and ViewQueueReq therefore gets owner-only scope.
	 */
	public Criteria getScopeCriteriaForUser() throws Exception{

		Credential cred = AuthUtil.getUserCredential();
		List roles = cred.getRoles();
		Criteria scopeCriteria = null;
		Boolean scopingEnabled = checkIfTaskScopingEnabled();
		// a restricting criteria applies only when scoping is enabled and the user has a scoped view role
		if(!scopingEnabled || !(roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") || roles.contains("ViewAssociatedSiteData"))){
			return scopeCriteria;
		}
		scopeCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), 0);
		if (roles.contains("ViewScopedReq")){
			return scopeCriteria;
		}else if (roles.contains("ViewQueueReq")){
			// The queue list comes from the auto-assign helper for the current user ID. An empty
			// list leaves owner-only scope instead of adding a group condition with no values.
			Vector queueList = TechAutoAssignUtil.getInstance().getQueueForTech(ServiceDeskUtil.getInstance().getUserId());
			if (!queueList.isEmpty()){
				Criteria queueCriteria = new Criteria(
						Column.getColumn("TaskDetails", "GROUPID"),
						queueList.toArray(),
						8);
				scopeCriteria = queueCriteria.or(scopeCriteria);
			}
		}else if (roles.contains("ViewAssociatedSiteData")){
			Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteria(cred.getUserId(), "TaskDetails", "SITEID");
			scopeCriteria = scopeCriteria.or(siteCriteria);
		}
		return scopeCriteria;
	}

	/**
	 * Yields a MODULE condition on 'change' only when the change module is not enabled. Otherwise
	 * it returns null, so callers can skip the AND, as getTaskListCriteria does.
	 */
	public Criteria getTaskCriteriaForChangeModule() throws Exception {
		Criteria changeLicenseCrit = null;
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			changeLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "change", 1);
		}
		return changeLicenseCrit;
	}

	/**
	 * Release tasks depend on the change module licence here, the same rule that the release
	 * branch of userAllowedToViewEntity applies. The result is null when that module is enabled.
	 */
	public Criteria getTaskCriteriaForReleaseModule() throws Exception{
		Criteria releaseLicenseCrit=null;
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			releaseLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "release", 1);	
		}
		return releaseLicenseCrit;
	}

	/**
	 * Overload chain whose defaults are no closed-request restriction, not public, and no stage
	 * ID.
	 */
	public static boolean userAllowedToViewEntity(String module, Long entityId) throws Exception {
		return userAllowedToViewEntity(module, entityId, false);
	}

	public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope) throws Exception {
		return userAllowedToViewEntity(module, entityId , applyClosedRequestScope, false);
	}

	public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope,boolean isPublic) throws Exception {
		return userAllowedToViewEntity(module, entityId, applyClosedRequestScope, isPublic, null);
	}
	/** The stage ID is used for the change module access check. */
	public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope,boolean isPublic, Long stageId) throws Exception {
		boolean hasAccess = false;
		// A null module, a null ID or an ID below 1 returns false without any lookup.
		if( entityId != null && module !=null && entityId>=1 ){
			// Only these four modules have a view-role gate. Any other module name skips the gate
			// and relies on its own branch below, and a module with no branch ends with false.
			HashMap moduleToRole = new HashMap();
			moduleToRole.put("request", "ViewRequests");
			moduleToRole.put("problem", "ViewProblems");
			moduleToRole.put("PurchaseRequest", "ViewPR");
			moduleToRole.put("Notifications", "ViewRequests");

			// check permission based on view role
			if (moduleToRole.get(module) == null // for change, release and other modules, any restriction is done in further condition code
					|| 
					// if the mapping between role and module is exists, check for that role
					(moduleToRole.get(module) != null && ServiceDeskUtil.getInstance().isUserContainsRole((String)moduleToRole.get(module)))) {

				// check request restriction along with view role
				if("request".equalsIgnoreCase(module) || "Notifications".equalsIgnoreCase(module)){

					// A non-null DataObject from the work-order access check means the request is
					// visible. The same DataObject supplies the status for the closed check below.
					DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId, null, null, null, false);
					hasAccess = woDO != null;

					//checking EditClosedRequest for Task tab actions.
					if (hasAccess && applyClosedRequestScope) {
						Long statusId = woDO.getRow("WorkOrderStates").getLong("STATUSID");
						// Only a Closed request is narrowed, and then EditClosedRequest decides.
						// For example, a technician with view access but without that role gets
						// false when applyClosedRequestScope is true.
						if (statusId != null && HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(statusId)) {
							hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest") ;
						}
					}

					// Requesters see a request's notifications only when the caller marks it
					// public.
					if(hasAccess && "Notifications".equalsIgnoreCase(module) && 
							"Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && !isPublic){
						hasAccess = false;
					}
				}
				// check problem restriction along with view role
				else if("problem".equalsIgnoreCase(module)){
					// An unlicensed problem module returns false at once, before the log line
					// runs.
					if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
						return false;
					}
					hasAccess = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", entityId);
				}
				// check change restriction along with view role
				else if("change".equalsIgnoreCase(module)){
					// stageId decides whether this is a plain association check or a stage
					// permission check; see getChangeModuleAccess.
					hasAccess = getChangeModuleAccess(entityId, "view", stageId);
				}
				else if("release".equalsIgnoreCase(module)){
					if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) { //releases are licensed with the change module
						return false;
					}
					// Release access is checked only after the change module licence test above,
					// and uses the current user ID.
					hasAccess = ReleaseAuthUtil.getInstance().canView(entityId,ServiceDeskUtil.getInstance().getUserId());
				}
				else if("PurchaseRequest".equalsIgnoreCase(module)){
					hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR");
				}
				logger.log(Level.INFO, "User access permission to module : {0}, id : {1} is {2}", new Object[]{module, entityId, hasAccess});
			}
		}
		return hasAccess;

	}





	/**
	 * Static check that first requires ViewRequests. It then looks for a task default property row
	 * for tasks of the given request owned by techId. Each task's template link gives a template
	 * task ID and a request template ID, which TemplateTaskReqUtils maps to one ID. The method
	 * returns true if any Task_ReqDefaultProps row matches one of those IDs together with FIELD_ID
	 * 23. Tasks with no WO_Template_Tasks row contribute no IDs.
	 */
	public static Boolean USerAllowedToViewAttachment(Long techId, Long requestID) throws Exception {
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			logger.log(Level.WARNING,"UNAUTHORISED ACCESS TO VIEW ATTACHMENTS.");
			return false ; 
		}
		ArrayList<Long> al = new ArrayList<Long>(); 

		SelectQuery sq  = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sq.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));

		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));

		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"));
		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "TASKID"));
		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID")); // The master template id
		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "WORKORDERID")); 
		sq.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 1));	
		sq.addJoin(new Join("WorkOrderToTaskDetails", "WO_Template_Tasks", new String[] { "TASKID" }, new String[] { "TASKID" }, 1));

		// Both the request ID and techId must match, so a task of this request owned by someone
		// else is ignored.
		Criteria wo_Crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestID, 0);

		wo_Crit = wo_Crit.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), techId, 0));

		sq.setCriteria(wo_Crit);

		DataObject woTemplateDo = DataAccessUtil.getInstance().get(sq);
		Iterator it = woTemplateDo.getRows("WO_Template_Tasks");
		while(it.hasNext()){  
			Row row  = (Row) it.next(); 
			Long taskTemplateId   = (Long) row.get("TEMPLATE_TASKID");
			Long requestTemplateId   = (Long) row.get("WO_TEMPLATEID");	
			Long mappingId = TemplateTaskReqUtils.getInstance().getMappingIDReqTask(taskTemplateId, requestTemplateId) ;
			al.add(mappingId);
		}

		// The collected IDs and the fixed field ID form the whole test: the answer depends only on
		// whether such a row exists.
		Criteria cr = new Criteria(Column.getColumn("Task_ReqDefaultProps", "ID"), al.toArray(), 8);
		cr = cr.and(new Criteria(Column.getColumn("Task_ReqDefaultProps", "FIELD_ID"),23, 0));

		DataObject dataobj = DataAccessUtil.getInstance().get("Task_ReqDefaultProps", cr);
		if(!dataobj.isEmpty() && dataobj.containsTable("Task_ReqDefaultProps")) {
			return true;
		}
		logger.log(Level.INFO,"UNAUTHORISED ACCESS TO VIEW ATTACHMENTS.");
		return false;
	}

	public Boolean isAllowedToAddTask(String assocEntity, Long assocEntityId) throws Exception {
		return isAllowedToAddTask(assocEntity, assocEntityId, null);
	}
	/**
	 * Access starts as allowed, so other associated entities such as release, and general tasks
	 * for non-requesters, pass. Project and milestone use the AddProjectTask project permission.
	 * Request, problem and change need both view and edit access, with scopeId passed through as
	 * the change stage ID.
	 */
	public Boolean isAllowedToAddTask(String assocEntity, Long assocEntityId, Long scopeId) throws Exception {
		Boolean hasAccess = true;
		if ("project".equalsIgnoreCase(assocEntity)) {
			hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask",assocEntityId, null, null);
		} else if ("milestone".equalsIgnoreCase(assocEntity)) {
			// Milestone details supply the project ID and milestone owner that the project
			// permission check needs.
			MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(assocEntityId);
			hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", form.getProjectid(), form.getOwnerid(), null);
		} else if ("request".equalsIgnoreCase(assocEntity)
				|| "problem".equalsIgnoreCase(assocEntity)
				|| "change".equalsIgnoreCase(assocEntity)) {
			hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId , false,false,scopeId);
			if (hasAccess) {
				// check whether the entity is edit allowed or not
				hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, false,false,scopeId);
			}
		}else if("general".equals(assocEntity) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
			// Requesters may not add general tasks; any other user type keeps the default true.
			hasAccess = false;
		}
		return hasAccess;
	}


	/**
	 * 
	 * @returns Map with entity details
	 * @throws Exception 
	 */
	private Map getTaskParentEntityTableDetails() throws Exception {
		// Each entry is {table, ID column, third column}. The third column is what
		// getTaskParentEntitySite returns: PROJECTID for project and milestone, and SITEID for the
		// others. isParentEntityExists uses only the first two columns, and the map is rebuilt on
		// every call.
		Map taskEntityDetailsMap = new HashMap();

		taskEntityDetailsMap.put("project", 	new String[]{"ProjectDetails", "PROJECTID", "PROJECTID"});
		taskEntityDetailsMap.put("milestone", 	new String[]{"MileStoneDetails", "MILESTONEID", "PROJECTID"});
		taskEntityDetailsMap.put("request", 	new String[]{"WorkOrder", "WORKORDERID", "SITEID"});
		taskEntityDetailsMap.put("problem", 	new String[]{"Problem", "PROBLEMID", "SITEID"});
		taskEntityDetailsMap.put("change", 		new String[]{"ChangeDetails", "CHANGEID", "SITEID"});
		taskEntityDetailsMap.put("release", 	new String[]{"ReleaseDetails", "RELEASEID", "SITEID"});

		return taskEntityDetailsMap;
	}

	/**
	 * 
	 * @param assocentity
	 * @param assocentityID
	 * @returns true/false
	 * @throws Exception 
	 */
	public boolean isParentEntityExists(String assocentity, Long assocentityID) throws Exception {
		// General tasks have no parent row, so they always count as existing.
		if("general".equals(assocentity) ){
			return true;
		}
		
		Map taskEntityDetailsMap = getTaskParentEntityTableDetails();

		// An entity name outside the map raises the assocentity-not-exists error with that name as
		// its parameter, instead of returning false.
		if(!taskEntityDetailsMap.containsKey(assocentity)){
			List paramsList = new ArrayList();
			paramsList.add(assocentity);
			throw messageUtil.constructSDException("sdp.api.task.assocentity.notexists", paramsList);
		}
		String[] taskEntityDetails = (String[])taskEntityDetailsMap.get(assocentity);
		Criteria crit = new Criteria(Column.getColumn(taskEntityDetails[0], taskEntityDetails[1]), assocentityID, 0);
		DataObject dob = DataAccessUtil.getInstance().get(taskEntityDetails[0], crit);
		// True when at least one row with that ID was fetched; a missing row returns false rather
		// than throwing.
		return dob.containsTable(taskEntityDetails[0]);
	}

	/**
	 * Function to get the site from the id of parent entity of the task
	 * @param module
	 * @param assocentityID
	 * @returns Site ID
	 * @throws Exception 
	 */
	public Long getTaskParentEntitySite(String module, Long assocentityID) throws Exception{
		Map taskEntityDetailsMap = getTaskParentEntityTableDetails();

		// Modules not in the map, including general, return null instead of throwing.
		String[] entityTableDetails = (String[])taskEntityDetailsMap.get(module);

		// check whether the passed module is part of associatedentities in taskdetails
		if(entityTableDetails == null){
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn(entityTableDetails[0], entityTableDetails[1]), assocentityID, 0);
		DataObject dob = DataAccessUtil.getInstance().get(entityTableDetails[0], crit);

		if(dob.containsTable(entityTableDetails[0])){
			// Returns the third mapped column. For milestone 9 this is the PROJECTID of milestone
			// 9, not a site, and getTaskGroupTechAllowedValues passes that value on as its scope
			// ID.
			return (Long)dob.getFirstValue(entityTableDetails[0], entityTableDetails[2]);
		}else{
			// A mapped module whose row is missing throws an error carrying the module and the ID
			// as parameters.
			List paramsList = new LinkedList();
			paramsList.add(module);
			paramsList.add(assocentityID);
			throw messageUtil.constructSDException("sdp.api.task.assocentity.id.notexists", paramsList);
		}
	}

	public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long groupID, Long ownerID, Long projectID) throws Exception {
		return isAllowedToEditTask(assocEntity, assocEntityId, null, groupID, ownerID, projectID);
	}
	/**
	 * General is always allowed. Project and milestone defer to EditProjectTask, and the milestone
	 * case also passes the milestone owner. Request, problem and change go through the
	 * four-argument check, while any other entity, such as release, keeps the initial true.
	 */
	public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long assocEntityOwner, Long groupID, Long ownerID, Long projectid ) throws Exception {

		Boolean hasAccess = true;
		if("general".equals(assocEntity)){
			return true;
		} else if("project".equals(assocEntity)) {
			return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask",projectid, null, ownerID);
		} else if("milestone".equals(assocEntity)) {
			return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask",projectid, assocEntityOwner, ownerID);
		} else if ("request".equalsIgnoreCase(assocEntity)
				|| "problem".equalsIgnoreCase(assocEntity)
				|| "change".equalsIgnoreCase(assocEntity)) {
			hasAccess = isAllowedToEditTask(assocEntity,assocEntityId ,ownerID,groupID);
		}
		if (!hasAccess) {
			return false;
		}		
		return hasAccess;
	}

	/**
	 * Starts from the module edit role through userAllowedToEditEntity, without the delete flag.
	 * Without that role, the task owner may still edit, and failing that so may a technician in
	 * the task's group who holds ViewQueueReq. A request must then also pass isEditableIfClosed.
	 * For a change, the result becomes whether the change is not trashed. For example, a
	 * technician lacking AddingRequestTasks who owns the task gets true if isEditableIfClosed
	 * accepts the request.
	 */
	public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Object ownerID,Object groupID) throws Exception {
		Boolean hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, false);
		Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
		if(!hasAccess){
			// ownerID and groupID are plain Objects coming from a list model or a caller. equals
			// and contains compare them, as they are, with the Long user ID and the group list.
			hasAccess =  loggedInUser.equals(ownerID);

			if(!hasAccess) {
				ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUser);
				if (groupList.contains(groupID) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
					hasAccess = true;
				} 
			}
		}
		if (hasAccess) {
			if ("request".equals(assocEntity)) {
				hasAccess = hasAccess && WorkOrderUtil.getInstance().isEditableIfClosed(assocEntityId);
			} else if ("change".equalsIgnoreCase(assocEntity)) {
				// For changes this replaces the earlier result, and it is reached only once
				// hasAccess is already true.
				hasAccess = !cmAcc.isTrashedChange(assocEntityId);
			}
		}
		return hasAccess;
	}

	public Boolean isAllowedToDeleteTask(String assocEntity, Long assocEntityId, Long associatedEntityOwner, Long groupID, Long ownerID,
			Long projectid) throws Exception {
		// For general tasks only requesters are refused. Project and milestone use
		// DeleteProjectTask. For request, problem and change, the user passes a gate through view
		// access, task ownership or membership of the task group's queue. The edit role with
		// isDelete set then gives the answer, for example DeletingRequestTasks for a request.
		// Closed-request editability is checked last.
		Boolean hasAccess = true;
		if("general".equals(assocEntity)){
			if(ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("requester")) {
				return false;
			}
			return true;
		} else if("project".equals(assocEntity)) {
			return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProjectTask",projectid, null, ownerID);
		} else if("milestone".equals(assocEntity)) {
			return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProjectTask",projectid, associatedEntityOwner, ownerID);
		} else if ("request".equalsIgnoreCase(assocEntity)
				|| "problem".equalsIgnoreCase(assocEntity)
				|| "change".equalsIgnoreCase(assocEntity)) {
			// Without view access, the task owner or a technician of the task's group may still delete it
			hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId);
			// Ownership and queue membership matter only when view access fails; a null owner or a
			// null group skips its test.
			if(!hasAccess){
				Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

				if(ownerID != null) {
					hasAccess = loggedInUser.equals(ownerID);
				}
				if(!(hasAccess) && (groupID != null)) {
					// Queue membership is read from the technicians of the group's queue, looked
					// up by the user ID.
					hasAccess = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString()).containsKey(loggedInUser);
				}
			}
			if (!hasAccess) {
				return false;
			}	

			// The gate above is replaced, not combined, so a task owner without the delete role is
			// still refused.
			hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, true);
		}
		if (hasAccess) {
			if ("request".equals(assocEntity)) {
				hasAccess = hasAccess && WorkOrderUtil.getInstance().isEditableIfClosed(assocEntityId);
			}
		}
		return hasAccess;
	}

	/**
	 * Overload defaults: not an attachment action and no scope ID.
	 */
	public Boolean userAllowedToEditEntity (String assocEntity, Long assocEntityId, Boolean isDelete) throws Exception{
		return userAllowedToEditEntity(assocEntity, assocEntityId, isDelete, false);
	}

	public Boolean userAllowedToEditEntity (String assocEntity, Long assocEntityId, Boolean isDelete,boolean isAttachment) throws Exception{
		return userAllowedToEditEntity(assocEntity, assocEntityId, isDelete, isAttachment, null);
	}

	/** The scope ID is used as the stage ID for the change module access check. */
	public Boolean userAllowedToEditEntity (String assocEntity, Long assocEntityId, Boolean isDelete,boolean isAttachment, Long scopeId) throws Exception{
		// Only problem, request, change and PurchaseRequest can yield true; any other entity stays
		// false. For a request, attachment actions need ModifyRequests; other actions need
		// AddingRequestTasks, or DeletingRequestTasks when isDelete is true. Change access goes to
		// getChangeModuleAccess with scopeId as the stage, and PurchaseRequest reuses the ViewPR
		// view role.
		Boolean hasAccess = false;
		HashMap moduleToRole = new HashMap();
		moduleToRole.put("problem","ModifyProblems");
		if(moduleToRole.get(assocEntity) != null) {
			hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole((String)moduleToRole.get(assocEntity));
		}
		String editRole = "";

		if ("request".equals(assocEntity)) {
			if (isAttachment) {
				editRole = "ModifyRequests";
			}else {
				editRole = "AddingRequestTasks";
				if(isDelete) {
					editRole = "DeletingRequestTasks";
				}
			}
			hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole(editRole);
		}
		if ("change".equals(assocEntity)) {
			hasAccess = getChangeModuleAccess(assocEntityId, "edit", scopeId);
		}
		if("PurchaseRequest".equals(assocEntity)){
			hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR");
		}
		return hasAccess;
	}

	/**
	 * Returns false without the change module licence, and false when any lookup throws, because
	 * the exception is logged and not rethrown. A null or zero stageId reduces the check to
	 * whether the user is associated with the change, whatever operation was asked. With a stage,
	 * it reads the MAIN permission table. view uses that table's view flag. edit also lets a super
	 * user of a non-trashed change through when they hold stage-specific edit permission, and any
	 * other operation name leaves false.
	 */
	private static boolean getChangeModuleAccess(Long assocEntityId, String operation, Long stageId) {
		boolean allowed = false;
		Long userIdL = null;

		try {
			if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				// userIdL is still null in this message because the user ID is read only after the
				// licence check.
				logger.log(Level.SEVERE, "(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: " + assocEntityId + " User ID: " + userIdL + " Exception : License error -> change module is not enabled");
				return allowed;
			}

			userIdL = ServiceDeskUtil.getInstance().getUserId();

			if (stageId == null || stageId == 0) {
				return cmAcc.isUserAssociatedToChange(assocEntityId, userIdL);
			} else {
				HashMap<String, Hashtable> authVals = cmAcc.getUIPermissionsForChange(null, null, assocEntityId.toString(), stageId, userIdL);
				Hashtable<String, Boolean> mainVals = authVals.get("MAIN");

				if (operation.equals("edit")) {
					allowed = mainVals.get("edit") || (!cmAcc.isTrashedChange(assocEntityId)
							&& cmAcc.isSuperUser(userIdL.toString(), assocEntityId.toString()) && cmAcc.isUserHasSpecificPermission(null, assocEntityId, stageId, userIdL, "edit")
							);
				} else if (operation.equals("view")) {
					allowed = mainVals.get("view");
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: " + assocEntityId + " User ID: " + userIdL + " Exception : " + e.getMessage(), e);
		}finally {
			// resetChangeDetailsInThreadLocal runs on every exit, including the licence return,
			// the association-only return and the exception path.
			ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
		}
		return allowed;
	}

	/**
	 * Matches tasks owned by the current user, widened with an OR on GROUPID over the technician's
	 * groups when the credential has ViewQueueReq. Unlike getScopeCriteriaForUser, it ignores the
	 * scoping setting and uses getGroupsForTechnician. getTaskListCriteria falls back to it when
	 * the user cannot view the parent entity.
	 */
	public Criteria getTaskAssignedCriteria() throws Exception {
		Credential cred = AuthUtil.getUserCredential();

		boolean applyQueueScoping = cred.getRoles().contains("ViewQueueReq");

		Criteria crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), 0);

		if(applyQueueScoping) {
			ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(cred.getUserId());

			Criteria queueCrit = new Criteria(Column.getColumn("TaskDetails", "GROUPID"),
					groupList.toArray(), 8);

			crit = queueCrit.or(crit);
		}

		return crit;
	}

	/**
	 * Returns the criteria for a task list, chosen by where the list is shown. Parent lists
	 * (request, problem, change, release) filter by module and parent ID. They are narrowed
	 * further for requesters, and limited to assigned tasks when the parent is not viewable.
	 * Project and milestone lists add project scope. Global lists get role-based scope, licence
	 * conditions and project visibility. Any other entity returns null.
	 */
	public Criteria getTaskListCriteria(String entity, Long entityID, String scopeID ) throws Exception {
		if("request".equals(entity) || "problem".equals(entity) || "change".equals(entity) || "release".equals(entity)) {
			Criteria moduleCrit = getTaskListModuleCriteria(entity, entityID);

			if(ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester")) {
				// Requesters always get the extra MODULE condition on problem lists. On request
				// lists they get it only when the request's template does not let requesters view
				// tasks.
				if (("request".equals(entity) && !canRequesterViewTasks(entityID)) || "problem".equals(entity)) {
					Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, 1);
					moduleCrit = moduleCrit.and(moduleCriteria);
				}
			}

			// userAllowedToViewEntity is called with its default flags here, so the closed-request
			// and public rules play no part.
			return userAllowedToViewEntity(entity, entityID) ? moduleCrit : moduleCrit.and(getTaskAssignedCriteria());
		} else if("project".equals(entity)) {
			Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", entityID, null);
			return getTaskListModuleCriteria(entity, entityID).and(crit);
		} else if ("milestone".equals(entity)) {
			// A null or empty scopeID falls back to the milestone's parent project. Otherwise the
			// string is parsed as the project ID, and a non-numeric string throws
			// NumberFormatException.
			Long scopeId = scopeID != null && !"".equals(scopeID) ? new Long(scopeID) : MileStoneUtil.getInstance().getParentProjectID(entityID);
			Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", scopeId, entityID);
			return  getTaskListModuleCriteria(entity, entityID).and(crit);
		} else if( ServiceDeskUtil.isMSPOrSCP() && "account_tab".equals(entity)
				|| "HomeAllTasks".equals(entity)
				|| "Reports".equals(entity)) {
			Criteria taskCriteria = null;
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			// Holds the modules whose view role the user holds; it is reused below by the site
			// branch and by the fallback module list.
			ArrayList moduleList = getModulesAllowedForUser();

			if(ServiceDeskUtil.getInstance().getUserType().equals("Technician")){
				Criteria ownerCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), loggedInUserId, 0);
				// The role order matters: SDAdmin first, then ViewScopedReq, ViewQueueReq and
				// ViewAssociatedSiteData. SDAdmin, and a technician with none of these roles, both
				// leave taskCriteria null and take the module-list fallback below.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", loggedInUserId)) {
					taskCriteria = null;
				} else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
					taskCriteria = ownerCrit;
				} else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
					ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUserId);

					if(!groupList.isEmpty()){
						Criteria groupCrit = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupList.toArray(), 8);
						taskCriteria = groupCrit.or(ownerCrit);
					} else {
						taskCriteria = ownerCrit;
					}
				} else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")){
					//Restricts the tasks of the allowed modules to the user's sites.
					Criteria siteCrit = HdSelectQueryUtil.getInstance().getSiteCriteria(loggedInUserId,"TaskDetails","SITEID");
					// siteCrit becomes the viewable modules combined with the user's sites. It is
					// then ORed with ownership, so the user's own tasks in any module stay
					// visible.
					Criteria moduleCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), 8);
					siteCrit = moduleCrit.and(siteCrit);

					taskCriteria = ownerCrit.or(siteCrit);
				}
				// Fallback: any task in a viewable module or in general, or owned by the user. For
				// example, a technician with ViewRequests and ViewChanges sees tasks whose MODULE
				// is request, change or general, plus their own. moduleList gains 'general' here
				// but is not read again in this method.
				if(taskCriteria == null){
					moduleList.add("general");
					taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), 8);
					taskCriteria = taskCriteria.or(ownerCrit);
				}
				else if (!"Reports".equals(entity)) {
					//Also include tasks of requests owned by the user or by the user's groups
					if(moduleList.contains("request")) {					
						// Subquery of task IDs linked to requests owned by the user, or, with
						// ViewQueueReq and a non-empty group list, requests in one of the user's
						// queues. Reports skip this block and the general widening below.
						SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
						subQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","TASKID"));
						subQuery.addJoin(new Join("WorkOrderToTaskDetails","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
						subQuery.addJoin(new Join("WorkOrderToTaskDetails","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));

						Criteria reqOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), loggedInUserId, 0);
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")){
							ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUserId);
							if(!groupList.isEmpty()){
								Criteria reqGroupCrit = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"), groupList.toArray(), 8);
								reqOwnerCrit = reqGroupCrit.or(reqOwnerCrit);
							}
						}
						subQuery.setCriteria(reqOwnerCrit);

						// TASKID is matched against the subquery's TASKID through a DerivedColumn,
						// so no task IDs are fetched at this point.
						DerivedColumn requestCheck = new DerivedColumn("TASKID", subQuery);
						taskCriteria = taskCriteria.or(new Criteria(Column.getColumn("TaskDetails", "TASKID"), requestCheck, 8));
					}

					// if SCOPING disabled then general tasks are also available for Technician
					if(!checkIfTaskScopingEnabled()) {
						// checkIfTaskScopingEnabled defaults to true, so this widening happens
						// only when the setting is explicitly false.
						taskCriteria = taskCriteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "general", 0));
					}
				}

				// The three licence conditions are ANDed in after scoping. Each is added only when
				// its getter returned non-null, which happens when that module is not enabled.
				Criteria changeLicenseCrit = getTaskCriteriaForChangeModule();
				taskCriteria = changeLicenseCrit != null ? taskCriteria.and(changeLicenseCrit) : taskCriteria;

				Criteria releaseLicenseCrit = getTaskCriteriaForReleaseModule();
				taskCriteria = releaseLicenseCrit != null ? taskCriteria.and(releaseLicenseCrit) : taskCriteria;

				Criteria problemLicenseCrit = getTaskCriteriaForProblemModule();
				taskCriteria = problemLicenseCrit != null ? taskCriteria.and(problemLicenseCrit) : taskCriteria;
			}
			else{
				// Non-technicians get only a MODULE condition over the five module names, with no
				// ownership or licence conditions.
				taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"general", "request", "change", "release", "problem"}, 9);
			}
			// Project visibility is applied last to every global list. With project tab access,
			// TaskSummaryUtils rebuilds the criteria; otherwise a MODULE condition on milestone
			// and project is ANDed.
			if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
				taskCriteria = TaskSummaryUtils.getInstance().getProjectScopeCriteria(taskCriteria, entity);
			}
			else {
				taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[] {"milestone","project"}, 9));
			}

			return taskCriteria;
		}

		return null;
	}


	/**
	 * Builds a MODULE condition on the entity. Project lists also accept milestone tasks, since
	 * both link through TaskToProjects. The parent ID is ANDed on the mapped link column only when
	 * entityID is given and the entity is mapped. For example, ('change', 42) adds
	 * ChangeToTaskDetails.CHANGEID 42 to the change module condition, while ('request', null)
	 * gives the module condition alone.
	 */
	private Criteria getTaskListModuleCriteria(String entity, Long entityID) throws Exception {
		HashMap map = new HashMap();

		map.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
		map.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
		map.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
		map.put("release", new String[]{"ReleaseToTasks", "RELEASEID"});
		map.put("project", new String[]{"TaskToProjects", "PROJECTID"});
		map.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});

		Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, 0);

		if ("project".equals(entity)) {
			moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "milestone", 0));
		}
		if(entityID != null && map.get(entity) != null) {
			moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn(((String[])map.get(entity))[0], ((String[])map.get(entity))[1]), entityID, 0));
		}
		return moduleCriteria;
	}

	/**
	 * Reads the cached GlobalConfig row for category Task_List and parameter
	 * Include_Technician_Scope. Scoping is on by default. A missing row, a null value or any
	 * failure in the lookup all return true, and only the value 'false', in any letter case, turns
	 * it off.
	 */
	public boolean checkIfTaskScopingEnabled() {
		boolean toReturn = true;
		try {
			DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();

			Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"Task_List", 2, false);
			Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Include_Technician_Scope", 2, false);
			crit1 = crit1.and(crit2);

			Row row = dobj.getRow("GlobalConfig", crit1);
			if(row != null){
				String value = (String)row.get("PARAMVALUE");
				if( value != null && "false".equalsIgnoreCase(value)) {
					toReturn = false;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when fetching GlobalConfig entry for Task restriction for technicians", e);
		}
		return toReturn;
	}

	/**
	 * Recomputes a task's group and owner for a target site. A group is kept when the module is
	 * request, RequestTemplate, problem or change and that site's queues contain it. Otherwise the
	 * group with the same name in that site is used, or null if there is none. An owner is kept
	 * only when they are a technician of the site. The group is then dropped if that owner is not
	 * in its queue. An owner outside the site leaves no OWNERID key, which reads back as null.
	 */
	public HashMap getGroupTechForTask(String module, Long siteId, Long groupid, Long ownerid) throws Exception {

		HashMap taskDetails = new HashMap();
		Long groupidchange = null;

		if (groupid != null) {
			// siteId is reassigned only when a group is given. The owner check below therefore
			// uses the referred site in that case and the passed site otherwise.
			siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId,4);
			if(module!=null && (module.equals("request") || module.equals("RequestTemplate") || module.equals("problem") || module.equals("change")) && QueueUtil.getInstance().getAllQueues(siteId).containsKey(groupid)) {
				taskDetails.put("GROUPID", groupid); 
			}
			else {
				// look up the group with the same name in the new site
				String groupName = getGroupName(groupid);
				taskDetails.put("GROUPID", getByQueueName(groupName, siteId));
			}
		} else {
			taskDetails.put("GROUPID", null);
		}

		if (ownerid != null) {
			Boolean techAllowed = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(siteId, false).containsKey(ownerid); 
			if(techAllowed) {
				taskDetails.put("OWNERID", ownerid);
				// For example, if group G is kept and owner O is a site technician but not in G's
				// queue, the result is OWNERID O and GROUPID null.
				if ( taskDetails.get("GROUPID") != null && !HdServiceDeskUtil.getInstance().getQueueTechnicians(taskDetails.get("GROUPID").toString()).containsKey(ownerid)){
					taskDetails.put("GROUPID", null);
				}
			} 
		} else {
			taskDetails.put("OWNERID", null);
		}
		return taskDetails;
	}

	/**
	 * Returns the queue name for an ID, or null when no QueueDefinition row matches.
	 */
	private String getGroupName(Long queueId) throws Exception{

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),queueId, 0);
		sql.setCriteria(crit);
		DataObject dob =DataAccessUtil.getInstance().get(sql);
		if(dob!=null && dob.containsTable("QueueDefinition")){
			return dob.getFirstValue("QueueDefinition", "QUEUENAME").toString();
		}
		return null;
	}

	/**
	 * Finds the queue with the given name in the given site.
	 * @param queueName
	 * @param siteId
	 * @return the queue id, or null if there is none
	 * @throws Exception
	 */
	private Long getByQueueName(String queueName, Long siteId) throws Exception{
		SelectQueryImpl sql = new  SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0);
		crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0));
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob!=null && dob.containsTable("QueueDefinition")){
			return (Long) dob.getFirstValue("QueueDefinition", "QUEUEID");
		}
		return null;
	}

	/**
	 * Moves every task of the given item to a new site. Each TaskDetails row gets the new SITEID,
	 * plus the group and owner computed by getGroupTechForTask, and all rows are written in one
	 * update at the end. A site ID of 0 is stored as null. When TaskUtil returns no base query for
	 * the module, nothing changes.
	 */
	public void modifyGroupTechOnSiteChange(Long siteId, Long itemId, String module) throws Exception{

		if(siteId != null && siteId == 0) {
			siteId = null;
		}
		SelectQueryImpl sql = TaskUtil.getInstance().getTaskModuleBaseSQL(itemId, module);
		logger.log(Level.FINE, "sql--->"+sql);
		if(sql != null) {
			sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("TaskDetails");
			ArrayList groupList = new ArrayList();
			ArrayList ownerList = new ArrayList();
			while (itr.hasNext()) {	
				Row row = (Row) itr.next();
				// Both the module and the normalised siteId are passed, so the group and owner
				// lookups run against the target site.
				HashMap hM = getGroupTechForTask(module, siteId, (Long) row.get("GROUPID"), (Long) row.get("OWNERID"));
				row.set("SITEID", siteId);
				row.set("GROUPID", hM.get("GROUPID"));
				row.set("OWNERID", hM.get("OWNERID"));
				dob.updateRow(row);
			}
			ResourcesUtil.getInstance().update(dob);
		}

	}




	/**
	 * Walks every row of the rendered task list and returns the IDs of tasks the user may not
	 * edit. Project and milestone rows use EditProjectTask, with results cached per permission key
	 * and milestone owners cached per milestone ID, so repeated combinations cost one lookup each.
	 * Request, problem, change and release rows use the four-argument isAllowedToEditTask with the
	 * parent ID read from the module's ID column. General rows are never listed.
	 */
	public ArrayList getNonEditableTaskList(TransformerContext transCtx) throws Exception {
		CVTableModelImpl taskListModel = (CVTableModelImpl) transCtx.getDataModel();
		ArrayList nonEditableList = new ArrayList();
		int rowCount = taskListModel.getRowCount();
		Map project_EditAllowedMap = new HashMap();
		Map moduleIDColumnMap = new HashMap();
		moduleIDColumnMap.put("request", "WORKORDERID");
		moduleIDColumnMap.put("problem", "PROBLEMID");
		moduleIDColumnMap.put("change", "CHANGEID");
		moduleIDColumnMap.put("release", "RELEASEID");
		Long milestoneOwnerID = null;
		Map milestoneOwnerMap = new HashMap();

		for(int i=0; i<rowCount; i++){

			String module = (String) taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("MODULE"));
			Long taskID = (Long) taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("TASKID"));
			Object ownerID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("OWNERID"));
			Object groupID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("GROUPID"));

			if ("project".equals(module) || "milestone".equals(module)) {
				Long projectID = (Long) taskListModel.getValueAt(i,(Integer) transCtx.getPropertyIndex("PROJECTID"));
				Long milestoneID = null;

				// When reading MILESTONEID throws, the MILESTONEID_IDValue column is read instead.
				try {
					milestoneID = (Long) taskListModel.getValueAt(i,(Integer) transCtx.getPropertyIndex("MILESTONEID"));
				}catch(Exception e) {
					milestoneID = (Long) taskListModel.getValueAt(i,(Integer) transCtx.getPropertyIndex("MILESTONEID_IDValue"));
				}
				if(milestoneID != null && !milestoneOwnerMap.containsKey(milestoneID)) {
					milestoneOwnerMap.put(milestoneID, MileStoneUtil.getInstance().getMileStoneDetails(milestoneID).getOwnerid());
				}
				milestoneOwnerID = (Long) milestoneOwnerMap.get(milestoneID);

				// A String owner value is replaced by the OWNERID_IDValue column, so the cast to
				// Long in the permission call works.
				if(ownerID instanceof String ) {
					ownerID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("OWNERID_IDValue"));
				}
				// For example, project 5, milestone owner 12 and task owner 30 give the key
				// '5:12:30'. A project task with no milestone gives '5:null:30'.
				String permissionKey = projectID + ":" + milestoneOwnerID + ":" + ownerID;
				if(project_EditAllowedMap.get(permissionKey) == null) {
					project_EditAllowedMap.put(permissionKey,
							ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask",projectID, milestoneOwnerID, (Long) ownerID));
				}
				if(( (Boolean) project_EditAllowedMap.get(permissionKey))!=true) {
					nonEditableList.add(taskID);
				}
			} else if(!"general".equals(module)) {
				// Release rows take this path too. For them, isAllowedToEditTask decides only on
				// ownership and group membership, since the entity edit role check yields false
				// for release.
				String entityIDColumn = (String) moduleIDColumnMap.get(module);
				Long assocentityID = (Long) taskListModel.getValueAt(i,(Integer) transCtx.getPropertyIndex(entityIDColumn));
				Boolean hasAccess = isAllowedToEditTask(module, assocentityID,ownerID,groupID);
				if (!hasAccess) {
					nonEditableList.add(taskID);
				}
			} 
		}
		return nonEditableList;
	}

	/**
	 * @param existingCrit
	 * To eliminate tasks of trashed releases from Task list
	 * @return
	 * @throws Exception 
	 */
	public Criteria addReleaseTrashCriteria(Criteria existingCrit) throws Exception{
		// The subquery selects task IDs from ReleaseToTasks joined to ReleaseDetails under a
		// DELETEDTIME condition, and TaskDetails.TASKID is compared against it. A null
		// existingCrit returns the new condition alone.
		Join relDetailsJoin = new Join("ReleaseToTasks", "ReleaseDetails", new String[] { "RELEASEID" }, new String[] { "RELEASEID" }, 2);
		SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("ReleaseToTasks"));
		taskNotInTrashCrit.addSelectColumn(Column.getColumn("ReleaseToTasks", "TASKID"));
		taskNotInTrashCrit.addJoin(relDetailsJoin);
		taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null,1));
		Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID",taskNotInTrashCrit), 9);
		if(existingCrit != null){
			return existingCrit.and(trashCriteria);
		}
		return trashCriteria;
	}

	/**
	 * @param existingCrit
	 * To eliminate tasks of trashed requests from Task list
	 * @return
	 * @throws Exception 
	 */
	public Criteria addRequestTrashCriteria(Criteria existingCrit) throws Exception{

		Join workOrderJoin = new Join("WorkOrderToTaskDetails", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2);
		SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		taskNotInTrashCrit.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
		taskNotInTrashCrit.addJoin(workOrderJoin);
		// This subquery filters on the WorkOrder ISPARENT flag, not on a deletion time as the
		// change and release variants do.
		taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),false, 0));

		Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID",taskNotInTrashCrit), 9);
		if(existingCrit != null){
			return existingCrit.and(trashCriteria);
		}
		return trashCriteria;
	}

	/**
	 * @param existingCrit
	 * To eliminate tasks of trashed changes from Task list
	 * @return
	 * @throws Exception 
	 */
	public Criteria addChangeTrashCriteria(Criteria existingCrit) throws Exception{

		// Same pattern as the release variant, built on ChangeToTaskDetails and
		// ChangeDetails.DELETEDTIME.
		SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
		taskNotInTrashCrit.addSelectColumn(Column.getColumn("ChangeToTaskDetails","TASKID"));
		Join changeJoin = new Join("ChangeToTaskDetails","ChangeDetails", new String[] { "CHANGEID" }, new String[] { "CHANGEID" }, 2);
		taskNotInTrashCrit.addJoin(changeJoin);
		taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null,1));
		Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID",taskNotInTrashCrit), 9);

		if(existingCrit != null){
			return existingCrit.and(trashCriteria);
		}
		return trashCriteria;
	}



	/**
	 * Reads the first entity of the API input. associated_entity names the module, and the value
	 * stored under that module's own key is the parent ID. For example,
	 * {"associated_entity":"request","request":7} gives module request, parent ID 7 and the site
	 * of request 7 as scope. Without an associated entity, the module stays general and the scope
	 * stays null. isGroup chooses between groups and the task user list.
	 */
	public Map getTaskGroupTechAllowedValues(SDPAPIForm apiForm, boolean isGroup) throws Exception {
		String module = "general";
		Long scopeID = null;
		Map inputMap = apiForm.getEntityInputMap(0);
		Long assocentityID = null;
		if(inputMap.get("associated_entity") != null) {
			module = (String)inputMap.get("associated_entity");
			if(inputMap.get(module) != null) {
				assocentityID = (Long)inputMap.get(module);
				// getTaskParentEntitySite throws when the parent row is missing, and gives a
				// project ID rather than a site for project or milestone.
				scopeID = getTaskParentEntitySite(module, assocentityID);
			}
		}
		return isGroup ? getTaskGroupAllowedValues(module, scopeID) : CommonUtil.getInstance().getTaskUserList(module, scopeID);
	}

	/**
	 * General tasks get the union of queues across all of the user's sites, keyed by queue ID;
	 * when a key repeats, the later site's entry wins. Project and milestone get an empty map.
	 * Other modules read the queues-per-site JSON and take the first element of QueueOfSites. They
	 * look up the scope ID as a string key and return its entries keyed by string ID. An absent
	 * site, including a null scope read as 'null', yields an empty map.
	 */
	public Map getTaskGroupAllowedValues(String module, Long scopeID) throws Exception {
		if("general".equals(module)) {
			Map returnMap = new HashMap();
			Map<Long, String> sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			for(Map.Entry<Long, String> entry: sites.entrySet()) {
				Long siteID = entry.getKey();
				Map<Long, String> siteGroupsFromCache = QueueUtil.getInstance().getAllQueues(siteID, true);
				returnMap.putAll(siteGroupsFromCache);
			}
			return returnMap;	
		}
		else if(!"project".equals(module) && !"milestone".equals(module)) {
			JSONObject siteToGroupModel = new JSONObject(ServiceDeskUtil.getInstance().getQueuesForSitesAsJSONString());
			JSONObject siteToGroupJson = (JSONObject)((JSONArray)siteToGroupModel.get("QueueOfSites")).get(0);
			if(siteToGroupJson.has(scopeID+"")) {
				JSONObject returnJson = (JSONObject) siteToGroupJson.get(scopeID+"");
				Map returnMap = new HashMap();
				Iterator iter = returnJson.keys();
				while(iter.hasNext()) {
					String id = (String) iter.next();
					returnMap.put(id, returnJson.get(id));
				}
				return returnMap;
			}
		}
		return new HashMap();
	}

	/**
	 * Collects request, problem, change and release for each module whose view role the user
	 * holds. The list order follows HashMap iteration, so callers should not rely on it.
	 */
	public ArrayList getModulesAllowedForUser() throws Exception {
		ArrayList modulesList = new ArrayList();

		HashMap moduleToRole = new HashMap();
		moduleToRole.put("request", "ViewRequests");
		moduleToRole.put("problem", "ViewProblems");
		moduleToRole.put("change", "ViewChanges");
		moduleToRole.put("release", "ViewReleases");
		Iterator iter = moduleToRole.keySet().iterator();
		while(iter.hasNext()) {
			String module = (String) iter.next();
			if(ServiceDeskUtil.getInstance().isUserContainsRole((String)moduleToRole.get(module))) {
				modulesList.add(module);
			}
		}

		return modulesList;

	}


	/**
	 * Only 'change' is evaluated; any other module returns an empty table. The stage name is
	 * resolved to an ID, and the MAIN UI permission table for that change and stage is returned.
	 * edit is forced true for a super user of a non-trashed change who holds edit permission in
	 * the Implementation stage. On any exception, edit, add and approve are set false in the table
	 * at hand, and its other entries are left unchanged.
	 */
	public Hashtable<String, Boolean> getUserScopeForEntity(String module, String stage, String id) throws Exception {

		Hashtable<String, Boolean> permVals = new Hashtable<String, Boolean>();

		if("change".equalsIgnoreCase(module)) {
			Long stageID = AccessTheChange.getInstance().getStageId(stage);
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			try {
				permVals = AccessTheChange.getInstance().getUIPermissionsForChange(null, null, id, stageID, userId).get("MAIN");

				// allowing the super user to edit a change that is not trashed when the user has edit permission in the implementation stage
				if (!permVals.get("edit") && !cmAcc.isTrashedChange(Long.valueOf(id))
						&& cmAcc.isSuperUser(userId.toString(), id) && cmAcc.isUserHasSpecificPermission(null, Long.valueOf(id), ChangeAdminUtil.getInstance().getStageId("Implementation"), userId, "edit")) {
					permVals.put("edit", true);
				}

			} catch (Exception e) {
				// Unauthorised Access
				permVals.put("edit", false);
				permVals.put("add", false);
				permVals.put("approve", false);
				logger.log(Level.INFO, "UnAuthorised Access :"+e.getMessage());
			} finally {
				// Runs on every path, as in getChangeModuleAccess.
				ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
			}
		}

		return permVals;
	}

	/**
	 * Reads the request's TEMPLATEID and asks the per-template setting. Any failure is logged and
	 * answered with false, so requesters are refused when the lookup breaks.
	 */
	public boolean canRequesterViewTasks (Long requestId) {
		try {
			Long templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
			return TaskReqUtil.getInstance().getCanRequesterViewTasksConfig(templateId);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while checking if Requester can view Tasks Associated to a Request");
			ex.printStackTrace();
		}
		return false;

	}
	/**
	 * Problem counterpart of the change and release licence getters: it returns a MODULE condition
	 * only when ProblemModule is disabled, and null otherwise.
	 */
	public Criteria getTaskCriteriaForProblemModule() throws Exception {
		Criteria problemLicenseCrit = null;
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			problemLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "problem", 1);
		}
		return problemLicenseCrit;
	}


	/**
	 * Builds a subquery of the task IDs allowed by the Reports task-list criteria, with the
	 * request, change and release trash conditions ANDed in. For technicians, the Reports path
	 * skips the request-owner subquery and the general widening.
	 */
	public DerivedColumn getDerivedColumnForTaskReport() throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl((Table.getTable("TaskDetails")));
		taskQuery.addJoin(new Join("TaskDetails", "TaskToProjects", new String[] { "TASKID"}, new String[] {"TASKID" }, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		Criteria task_Criteria = getTaskListCriteria("Reports", null, null);

		task_Criteria = addRequestTrashCriteria(task_Criteria);
		task_Criteria = addChangeTrashCriteria(task_Criteria);
		taskQuery.setCriteria(addReleaseTrashCriteria(task_Criteria));

		return new DerivedColumn("sample", taskQuery);
	}

	/**
	 * task and worklog: tasks, or charges of tasks, matching the report task subquery, ORed with
	 * one subquery per parent module the user may see. projects and milestone: project view
	 * criteria, or null without project tab access. problem, change and release: that module's
	 * subquery alone. Any other module returns null. The criteria refer to the aliases taskdet and
	 * chargestable, which the outer report query has to provide.
	 */
	public Criteria getCriteriaForModuleReports(String baseTable, String module) throws Exception
	{
		Criteria mainCriteria = null;
		switch(module){
		case "task" :
		case "worklog":
			Criteria taskcriteria = null;
			DerivedColumn dt = getDerivedColumnForTaskReport();
			if(baseTable.equals("TaskDetails")) {
				taskcriteria = new Criteria(Column.getColumn("taskdet", "TASKID"), dt, 8);
			}
			else if(baseTable.equals("ChargesTable")) {
				// For worklogs the task subquery moves up one level: it selects charge IDs whose
				// TaskToCharge task is in the task subquery.
				SelectQueryImpl worklogQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
				worklogQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
				worklogQuery.addJoin(new Join("ChargesTable", "TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));
				worklogQuery.setCriteria(new Criteria(Column.getColumn("TaskToCharge", "TASKID"),dt,8));
				DerivedColumn ddt = new DerivedColumn("worklogColumn", worklogQuery);
				taskcriteria = new Criteria(Column.getColumn("chargestable", "CHARGEID"), ddt, 8);
			}

			mainCriteria = mainCriteria != null ? mainCriteria.or(taskcriteria) : taskcriteria;

			Map tableDetails = getBaseTableDetails(baseTable);
			DerivedColumn dc = null;
			Iterator tableDetailsItr = tableDetails.entrySet().iterator();
			while(tableDetailsItr.hasNext())
			{
				Map.Entry entityTableDetails = (Map.Entry)tableDetailsItr.next();
				// A null derived column, meaning the module is unlicensed or its view role is
				// missing, adds nothing to mainCriteria.
				dc = getDerivedColumnForModuleReports((String[])entityTableDetails.getValue(),baseTable,(String)entityTableDetails.getKey());
				if(dc != null && baseTable.equals("TaskDetails")) {
					mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("taskdet", "TASKID"),dc,8));
				}
				else if(dc != null && baseTable.equals("ChargesTable")) {
					mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("chargestable", "CHARGEID"),dc,8));
				}
			}
			break;

		case "projects" :
			if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
				mainCriteria = ProjectPermissionUtil.getInstance().getViewCriteriaForReports("ViewProject","projtotaskdet");
			}
			break;

		case "milestone" :
			if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
				mainCriteria = ProjectPermissionUtil.getInstance().getViewCriteriaForReports("ViewProject","miletotaskdet");
				mainCriteria = mainCriteria.or(ProjectPermissionUtil.getInstance().getViewCriteriaForReports("ViewMileStone","miletotaskdet"));
			}
			break;

		case "problem" :
		case "change" :
		case "release" :
			Map tableDetails1 = getBaseTableDetails(baseTable);
			DerivedColumn dc_other = getDerivedColumnForModuleReports((String[])tableDetails1.get(module),baseTable,module);
			mainCriteria = new Criteria(Column.getColumn("taskdet", "TASKID"),dc_other,8);
			break;

		default :
			break;

		}
		return mainCriteria;
	}

	/**
	 * entityTableDetails comes from getBaseTableDetails: [0] link table, [1] its alias, [2] column
	 * shared with the base table, [3] parent table, [4] parent alias, [5] parent ID column, [6]
	 * licence module, [7] view role. The result is null unless the module is enabled and the user
	 * holds the role. For example, request on TaskDetails joins WorkorderToTaskDetails as wototask
	 * to TaskDetails on TASKID and to Workorder as wo on WORKORDERID, selecting wototask.TASKID.
	 */
	public DerivedColumn getDerivedColumnForModuleReports(String[] entityTableDetails, String baseTable, String module) throws Exception {
		DerivedColumn dc = null;
		if(ServiceDeskUtil.getInstance().isModuleEnabled(entityTableDetails[6]) && ServiceDeskUtil.getInstance().isUserContainsRole(entityTableDetails[7], ServiceDeskUtil.getInstance().getUserId())) {

			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(entityTableDetails[0], entityTableDetails[1]));
			selectQuery.addJoin(new Join(entityTableDetails[0], baseTable, new String[] { entityTableDetails[2]}, new String[] {entityTableDetails[2]}, entityTableDetails[1], baseTable, 1));
			selectQuery.addJoin(new Join(entityTableDetails[0], entityTableDetails[3], new String[] {entityTableDetails[5]}, new String[] {entityTableDetails[5]}, entityTableDetails[1], entityTableDetails[4], 1));
			selectQuery.addSelectColumn(Column.getColumn(entityTableDetails[1], entityTableDetails[2]));

			switch(module) {
			case "request" :

				selectQuery.addJoin(new Join("Workorder","WorkorderStates",
						new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "wos",
						1));
				selectQuery.addJoin(new Join("Workorder","Workorder_Queue",
						new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "wo_que",
						1));

				// The request case adds wos and wo_que joins off the wo alias, because the
				// restriction criteria name those aliases.
				Criteria req_Criteria = new Criteria(Column.getColumn("wo", "ISPARENT"),"true", 0);   
				selectQuery.setCriteria(req_Criteria.and(HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("wo", "wos", "wo_que" , "All_Requests", true)));
				dc = new DerivedColumn("Req_dt", selectQuery);
				break;

			case "change" :
				Criteria change_criteria = new Criteria(Column.getColumn("chdt", "DELETEDTIME"), null, 0);
				selectQuery.setCriteria(change_criteria.and(ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2","chdt")));
				dc = new DerivedColumn("Change_dt", selectQuery);
				break;

			case "problem" :
				selectQuery.addJoin(new Join("Problem","ProblemToQueue",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},"Problem","ProblemToQueue", 1));
				Criteria problemCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(ServiceDeskUtil.getInstance().getUserId(),"Problem");
				// A site restriction, when present, is ORed with the group restriction; without
				// one, the group restriction is used alone.
				problemCriteria=(problemCriteria !=null) ? problemCriteria.or(ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria("Problem")): ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria("Problem");
				selectQuery.setCriteria(problemCriteria);
				dc = new DerivedColumn("prob_dt", selectQuery);
				break;

			case "release" :
				Criteria rel_criteria =   new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
				List roles =   ServiceDeskUtil.getInstance().getRolesForUser(ServiceDeskUtil.getInstance().getUserId());
				// Release scope combines a DELETEDTIME condition with the release scope criteria
				// built from the user's roles.
				selectQuery.setCriteria(rel_criteria.and(ReleaseAuthUtil.getInstance().getRestrictedScopeCriteriaForUser(roles, ServiceDeskUtil.getInstance().getUserId())));
				dc = new DerivedColumn("prob_dt", selectQuery);
				break;
			}
		}
		return dc;
	}


	/**
	 * TaskDetails uses the task link tables joined on TASKID; any other base table uses the charge
	 * link tables joined on CHARGEID. Release uses the ChangeModule licence entry, in line with
	 * the other release licence checks in this class.
	 */
	private Map getBaseTableDetails(String baseTable) throws Exception {
		Map taskEntityDetailsMap = new HashMap();
		if(baseTable.equals("TaskDetails")) {
			taskEntityDetailsMap.put("request", 	new String[]{"WorkorderToTaskDetails", "wototask", "TASKID", "Workorder", "wo", "WORKORDERID", "Requests", "ViewRequests"});
			taskEntityDetailsMap.put("problem", 	new String[]{"ProblemToTaskDetails", "prtask", "TASKID", "Problem", "Problem", "PROBLEMID", "ProblemModule", "ViewProblems"});
			taskEntityDetailsMap.put("change", 		new String[]{"ChangeToTaskDetails", "chtask", "TASKID", "Changedetails", "chdt", "CHANGEID", "ChangeModule", "ViewChanges"});
			taskEntityDetailsMap.put("release", 	new String[]{"ReleaseToTasks", "reltotask", "TASKID", "RELEASEDETAILS", "ReleaseDetails", "RELEASEID", "ChangeModule", "ViewReleases"});
		}
		else {
			taskEntityDetailsMap.put("request", 	new String[]{"WorkOrderToCharge", "wotoc", "CHARGEID", "Workorder", "wo", "WORKORDERID", "Requests", "ViewRequests"});
			taskEntityDetailsMap.put("problem", 	new String[]{"ProblemToCharge", "prtoc", "CHARGEID", "Problem", "Problem", "PROBLEMID", "ProblemModule", "ViewProblems"});
			taskEntityDetailsMap.put("change", 	new String[]{"ChangeToCharge", "prtoc", "CHARGEID", "Changedetails", "chdt", "CHANGEID", "ChangeModule", "ViewChanges"});
			taskEntityDetailsMap.put("release", 	new String[]{"RELEASETOCHARGE", "reltoc", "CHARGEID", "RELEASEDETAILS", "ReleaseDetails", "RELEASEID", "ChangeModule", "ViewReleases"});
		}
		return taskEntityDetailsMap;
	}

	/**
	 * Asks the API links endpoint which operations are open on an entity, and reports whether the
	 * wanted one is among them. When permissionToCheck is given it is sent as operations_required,
	 * so inputData must not be null in that case. On a true answer, allowedOperations is written
	 * into paramsJSON. A failed call, or a response whose first message carries error code 4002,
	 * gives false.
	 */
	public boolean isUserPermitted(String entityName, Long entityId, String baseUrl, JSONObject inputData, JSONArray permissionToCheck, JSONObject paramsJSON, Boolean listView) throws Exception {
		if (permissionToCheck != null) {		
			inputData.put("operations_required", permissionToCheck);
		}

		// entityId is appended so the links are fetched for that entity's URL.
		baseUrl = entityId != null ? baseUrl+"/"+entityId : baseUrl;

		// tasks under a parent entity url
		if (!"base_worklog".equals(entityName) && baseUrl.startsWith("tasks") == false && baseUrl.contains("/tasks") ) {
			entityName = baseUrl.substring(0, baseUrl.indexOf("/", 1) - 1)+"_task";
		}
		// worklogs under a parent entity url
		if ("base_worklog".equals(entityName) && baseUrl.startsWith("tasks") == false && baseUrl.startsWith("projects") == false) {
			entityName = baseUrl.substring(0, baseUrl.indexOf("/", 1) - 1)+"_worklog";
		}
		APIRequest res = SDPAPIUtil.invokeConvenienceOperation(entityName, entityId, "/"+baseUrl+"/_links", EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "links", null, false, false, false, true, null, false);
		if(SDPAPIUtil.isAPICallSuccessfull(res) && !(res.result.er != null  && ((EntityMessages) res.result.er.getMessages().get(0)).getMessages().size() > 0 && ((Message) ((EntityMessages) res.result.er.getMessages().get(0)).getMessages().get(0)).getErrorCode() == 4002)) {
			boolean isAllowed = false;

			JSONObject permissions = new JSONObject();
			// For a single entity, a self link with method get marks view access. Links named
			// comments, dependencies or worklogs are never recorded as permissions.
			if (entityId != null) {
				JSONArray linksArr = res.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_links").getJSONArray("links");
				int len = linksArr.length();
				for (int i = 0; i < len; i++) {
					String name = linksArr.getJSONObject(i).getString("name");
					if ("get".equals(linksArr.getJSONObject(i).getString("method"))
							&& "self".equals(name)) {
						isAllowed = true;
					}
					
					if(name.equals("comments") || name.equals("dependencies") || name.equals("worklogs")){
						continue;
					}
					
					permissions.put(name, true);
				}
			} else {
				// Without an ID, the _links value is read as a JSONObject array and access is
				// assumed. Only comments and dependencies are skipped here, so worklogs can
				// appear.
				JSONObject[] links = (JSONObject[]) res.result.er.getResultJSON(EntityOperation.GET).get("_links");
				isAllowed = true;
				for (JSONObject link : links) {
					String name = link.getString("name");
					
					if(name.equals("comments") || name.equals("dependencies")){
						continue;
					}
					
					permissions.put(name, true);
				}
			}
			// For example, permissionToCheck ['edit'] checks the 'edit' link, while null or
			// ['get'] checks 'self'. In list view, view access alone is enough.
			String permission = permissionToCheck == null || "get".equals(permissionToCheck.get(0)) ? "self" : (String) permissionToCheck.get(0);
			if ((listView && isAllowed) || (permissions.opt(permission) != null)) {
				paramsJSON.put("allowedOperations", permissions);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	/**
	 * Makes the same links call as isUserPermitted, but for a task's full path, for the get
	 * operation only and with no user ID passed. It returns true for any successful response that
	 * does not carry error code 4002.
	 */
	public boolean isUserPermittedToViewTaskHistory(Long taskId) throws Exception {

		String url = TaskUtil.getInstance().getFullPath("task", taskId);

		// For example, '/requests/7/tasks/3' gives indexOf('/', 1) = 9 and substring(1, 8) =
		// 'request', so the entity becomes 'request_task'.
		String entityName = url.startsWith("/tasks") ? "task" : url.substring(1, url.indexOf("/", 1) - 1) + "_task";
		JSONObject inputData = new JSONObject().put("operations_required", new JSONArray().put("get"));

		APIRequest res = SDPAPIUtil.invokeConvenienceOperation(entityName, taskId, url+"/_links", EntityOperation.GET, inputData, null, "links", null, false, false, false, true, null, false);
		if(SDPAPIUtil.isAPICallSuccessfull(res) && !(res.result.er != null  && ((EntityMessages) res.result.er.getMessages().get(0)).getMessages().size() > 0 && ((Message) ((EntityMessages) res.result.er.getMessages().get(0)).getMessages().get(0)).getErrorCode() == 4002)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves the entity's identifier table and column from the API entity metadata and reads
	 * SITEID from that row. A row with no site gives 0, while no row at all gives null, so callers
	 * can tell the two cases apart.
	 */
	public Long getAssociatedSiteId (String entity, Long entityId) throws Exception{
		Field field = Entity.getByName(entity).getIdentifierField();
		String primaryColumn = field.getColumnName();
		String tableName = field.getTableName();
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, primaryColumn));
		sql.addSelectColumn(Column.getColumn(tableName, "SITEID"));
		sql.setCriteria(new Criteria(Column.getColumn(tableName, primaryColumn), entityId, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dob.getRows(tableName);
		if(iter.hasNext()) {
			Long siteId = ((Row)iter.next()).getLong("SITEID");
			if(siteId == null) {
				siteId = 0l;
			}
			return siteId;
		}
		return null;
	}
}
