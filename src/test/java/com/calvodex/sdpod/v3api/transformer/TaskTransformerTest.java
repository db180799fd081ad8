/*
 * Checks TaskTransformer on two paths: turning a list row of a request's task into JSON for the
 * web client, and turning one general task's field map into a TaskBean. Each test calls login(2),
 * builds an APIRequest for the task entity through the helper, runs the transformer and asserts on
 * the output JSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.servicedesk.tasks.DatabaseTest;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class TaskTransformerTest extends DatabaseTest {

	/**
	 * Also registers the request with APIContext, so the transformer can find it there as well as
	 * in its arguments.
	 */
	private static APIRequest apiRequest(boolean fromWebClient, NavigationInfo navInfo) {
		APIRequest apiRequest = new APIRequest();
		apiRequest.entity = Entity.getByName("task");
		apiRequest.requestPolicy.fromWebClient = fromWebClient;
		apiRequest.navigationInfo = navInfo;
		APIContext.setAPIRequest(apiRequest);
		return apiRequest;
	}

	@Test
	public void requestTaskInAListFromTheWebClient() throws Exception {
		login(2);
		EntityBeanObject request = new EntityBeanObject();
		request.put("id", 500L).put("display_id", "#500");
		// The row holds only 500 for the request, so the expected baseURL and the "#500"
		// display_id must come from this navigation info.
		APIRequest apiRequest = apiRequest(true, new NavigationInfo(request));
		String[] fields = {"associated_entity", "request", "estimated_effort", "estimated_effort_ms", "actual_end_time", "description"};
		// Values follow the order of fields; 93600000 ms equals the 1 day 2 hours effort (26 ×
		// 3600000).
		Map<Long, Object[]> rows = Map.of(1000L, new Object[] {"request", 500L, new JSONObject().put("days", 1).put("hours", 2), 93600000L, 1700000000000L, "<p>Disk  is <b>full</b></p>"});
		JSONObject task = new TaskTransformer(Entity.getByName("request_task")).transformList(apiRequest, rows, fields, new ListInfo(List.of("dependencies")), apiRequest.navigationInfo).getJSONObject(0);
		assertEquals("requests/500/tasks", task.get("baseURL"));
		// Id 1002 is not in the row, so the dependencies asked for in the ListInfo are looked up
		// by the transformer.
		assertEquals(1002L, task.getJSONArray("dependencies").getJSONObject(0).getLong("id"));
		assertEquals("1 days 2 hours 0 minutes", task.getJSONObject("estimated_effort").get("display_value"));
		// The HTML tags are stripped and the double space collapses to one.
		assertEquals("Disk is full", task.get("summary"));
		assertEquals("#500", task.getJSONObject("request").get("display_id"));
		// Both fields were requested but must be left out of a web-client list.
		assertFalse(task.has("estimated_effort_ms") || task.has("actual_end_time"));
	}

	@Test
	public void singleGeneralTask() throws Exception {
		login(2);
		apiRequest(false, null);
		// The technician is null while the owner is named, so the output should copy the owner's
		// value into technician.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("associated_entity", "general");
		fields.put("owner", new JSONObject().put("id", 2).put("name", "Tom"));
		fields.put("technician", null);
		fields.put("group", new JSONObject().put("id", 100));
		fields.put("problem", 300L);
		fields.put("index", 1);
		fields.put("site", new JSONObject().put("id", 10));
		TaskTransformer transformer = new TaskTransformer(Entity.getByName("task"));
		TaskBean task = new TaskBean();
		transformer.transformEntityJSON(task, null, fields, null);
		assertEquals("Tom", task.getJSONObject("technician").get("name"));
		// A general task's output must drop these fields even though they were given.
		for (String removed : new String[] {"group", "problem", "index", "site"}) {
			assertFalse(removed, task.has(removed));
		}
		// with auto-close on, the technician keeps its own value instead of the owner
		update("INSERT INTO GlobalConfig VALUES ('Project', 'AutoClose', 'true')");
		// A fresh bean keeps the first run's technician from leaking into this check.
		task = new TaskBean();
		transformer.transformEntityJSON(task, null, fields, null);
		assertFalse(task.has("technician"));
	}
}
