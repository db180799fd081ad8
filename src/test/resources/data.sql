-- 1 admin, 2 Tom (queue-scoped), 3 Sam (own requests only), 4 Rita and 5 Ray (requesters), 6 Sid (site-scoped)
INSERT INTO SDUser VALUES (1, 'Admin', 'Technician'), (2, 'Tom', 'Technician'), (3, 'Sam', 'Technician'), (4, 'Rita', 'Requester'), (5, 'Ray', 'Requester'), (6, 'Sid', 'Technician');
INSERT INTO UserRoles VALUES (1, 'SDAdmin'), (1, 'ViewRequests'), (1, 'ViewProblems'), (1, 'ViewChanges'), (1, 'ViewReleases'), (1, 'ViewPR'),
 (2, 'ViewRequests'), (2, 'ViewQueueReq'), (2, 'AddingRequestTasks'), (2, 'DeletingRequestTasks'), (2, 'ViewProject'), (2, 'AddProjectTask'), (2, 'EditProjectTask'),
 (3, 'ViewRequests'), (3, 'ViewScopedReq'), (4, 'ViewRequests'), (5, 'ViewRequests'), (6, 'ViewRequests'), (6, 'ViewAssociatedSiteData');
INSERT INTO SiteDefinition VALUES (10, 'North'), (20, 'South');
INSERT INTO UserSites VALUES (1, 10), (1, 20), (2, 10), (3, 10), (6, 20);
INSERT INTO QueueDefinition VALUES (100, 'Hardware', 10), (101, 'Network', 10), (200, 'Hardware', 20);
INSERT INTO QueueTechnician VALUES (100, 2), (101, 3), (200, 6);
INSERT INTO StatusDefinition VALUES (1, 'Open'), (2, 'Closed');
INSERT INTO RequestTemplate VALUES (900, TRUE);
INSERT INTO WorkOrder VALUES (500, 4, 10, TRUE, 900), (501, 5, 10, TRUE, NULL), (502, 4, 20, TRUE, NULL), (503, 5, 10, FALSE, NULL);
INSERT INTO WorkOrderStates VALUES (500, 1, 2), (501, 2, 3), (502, 1, 6), (503, 1, 2);
INSERT INTO WorkOrder_Queue VALUES (500, 100), (501, 101), (502, 200);
INSERT INTO Problem VALUES (300, 10);
INSERT INTO ProblemToQueue VALUES (300, 100);
INSERT INTO ChangeDetails VALUES (400, 10, 100, NULL), (401, 10, 100, 1700000000000);
INSERT INTO ChangeStage VALUES (1, 'Planning'), (2, 'Implementation');
INSERT INTO ChangeUserPermission VALUES (400, 2, 1, 'view'), (400, 2, 1, 'edit'), (400, 1, 2, 'edit'), (401, 1, 2, 'edit');
INSERT INTO ProjectDetails VALUES (700, 3), (701, 1);
INSERT INTO ProjectMembers VALUES (700, 2);
INSERT INTO MileStoneDetails VALUES (800, 700, 6);
INSERT INTO TaskDetails (TASKID, TITLE, MODULE, OWNERID, GROUPID, SITEID) VALUES (1000, 'Replace disk', 'request', NULL, 100, 10), (1001, 'Call back', 'request', 3, 101, 10),
 (1002, 'Order toner', 'general', 2, NULL, NULL), (1003, 'Clean desk', 'general', 3, NULL, NULL), (1004, 'Plan rollout', 'project', 3, NULL, NULL),
 (1005, 'Pilot', 'milestone', NULL, NULL, NULL), (1006, 'Budget', 'project', 1, NULL, NULL), (1007, 'Swap cable', 'request', 6, 200, 20),
 (1008, 'Check logs', 'request', 2, 101, 10), (1009, 'Find cause', 'problem', 2, NULL, 10), (1010, 'Test change', 'change', 2, NULL, 10), (1011, 'Old work', 'request', 2, NULL, 10);
INSERT INTO WorkOrderToTaskDetails VALUES (500, 1000), (501, 1001), (502, 1007), (500, 1008), (503, 1011);
INSERT INTO ProblemToTaskDetails VALUES (300, 1009);
INSERT INTO ChangeToTaskDetails VALUES (400, 1010);
INSERT INTO TaskToProjects VALUES (1004, 700, NULL), (1005, 700, 800), (1006, 701, NULL);
INSERT INTO TaskDependency VALUES (1000, 1002);
INSERT INTO WO_Template_Tasks VALUES (50, 1008, 900, 500);
INSERT INTO ReqTemplateToTaskTemplate VALUES (60, 50, 900);
INSERT INTO Task_ReqDefaultProps VALUES (60, 23);
INSERT INTO ChargesTable VALUES (9000), (9001);
INSERT INTO TaskToCharge VALUES (1000, 9000), (1007, 9001);
