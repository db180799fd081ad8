package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The API's entities: the parents a task can have, the task, and the task under each parent (such as request_task). */
public class Entity {
	private static final Map<String, Entity> ENTITIES = new HashMap<String, Entity>();
	private static final String[][] PARENTS = {{"request", "WorkOrder", "WORKORDERID"}, {"problem", "Problem", "PROBLEMID"},
			{"change", "ChangeDetails", "CHANGEID"}, {"release", "ReleaseDetails", "RELEASEID"},
			{"project", "ProjectDetails", "PROJECTID"}, {"milestone", "MileStoneDetails", "MILESTONEID"}};

	static {
		List<Entity> tasks = new ArrayList<Entity>();
		tasks.add(new Entity("task", "TaskDetails", "TASKID"));
		for (String[] parent : PARENTS) {
			new Entity(parent[0], parent[1], parent[2]);
			tasks.add(new Entity(parent[0] + "_task", "TaskDetails", "TASKID"));
		}
		for (Entity task : tasks) {
			for (String[] parent : PARENTS) {
				task.fields.put(parent[0], new Field(parent[0], parent[1], parent[2], ENTITIES.get(parent[0])));
			}
		}
	}

	private final String name;
	private final Field identifierField;
	private final Map<String, Field> fields = new HashMap<String, Field>();

	private Entity(String name, String tableName, String columnName) {
		this.name = name;
		this.identifierField = new Field("id", tableName, columnName, null);
		ENTITIES.put(name, this);
	}

	public static Entity getByName(String name) {
		return ENTITIES.get(name);
	}

	public String getName() {
		return name;
	}

	public Field getIdentifierField() {
		return identifierField;
	}

	/** The field of that name; a plain field for a name the entity does not register. */
	public Field getField(String fieldName) {
		return fields.getOrDefault(fieldName, new Field(fieldName, null, null, null));
	}
}
