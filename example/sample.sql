-- A small service desk: technician Tom (user 2) works in the Hardware group of site North.
INSERT INTO SDUser VALUES (2, 'Tom', 'Technician'), (4, 'Rita', 'Requester');
INSERT INTO UserRoles VALUES (2, 'ViewRequests'), (2, 'ViewQueueReq'), (2, 'AddingRequestTasks'), (2, 'DeletingRequestTasks');
INSERT INTO SiteDefinition VALUES (10, 'North');
INSERT INTO UserSites VALUES (2, 10);
INSERT INTO QueueDefinition VALUES (100, 'Hardware', 10);
INSERT INTO QueueTechnician VALUES (100, 2);
INSERT INTO StatusDefinition VALUES (1, 'Open'), (2, 'Closed');
INSERT INTO WorkOrder VALUES (500, 4, 10, TRUE, NULL);
INSERT INTO WorkOrderStates VALUES (500, 1, 2);
INSERT INTO TaskDetails (TASKID, TITLE, DESCRIPTION, MODULE, OWNERID, GROUPID, SITEID) VALUES
 (1000, 'Replace disk', '<p>The disk of the <b>mail server</b> is failing.</p>', 'request', NULL, 100, 10),
 (1001, 'Order toner', NULL, 'general', 2, NULL, NULL), (1002, 'Clean desk', NULL, 'general', 3, NULL, NULL);
INSERT INTO WorkOrderToTaskDetails VALUES (500, 1000);
INSERT INTO TaskDependency VALUES (1000, 1001);
