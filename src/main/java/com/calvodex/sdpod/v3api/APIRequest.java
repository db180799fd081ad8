/*
 * Carries the state of one API call: its result, the client's include list, where the call came
 * from, and the entity and navigation it targets. It also holds transient values keyed by name.
 * The nested types are plain holders that callers fill in.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class APIRequest {
	public final Result result = new Result();
	public final InputData inputData = new InputData();
	public final RequestPolicy requestPolicy = new RequestPolicy();
	public Entity entity;
	public NavigationInfo navigationInfo;
	/**
	 * Any key can be stored; an unset key reads as null, and setting a key again replaces its
	 * value.
	 */
	private final Map<String, Object> transientValues = new HashMap<String, Object>();

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public static class Result {
		public EntityResult er;
	}

	/** What an operation returned: its messages (one EntityMessages per entity) and its result JSON. */
	public static class EntityResult {
		/**
		 * The list and the JSON are held as given, not copied, so later changes to them show
		 * through the getters.
		 */
		private final List messages;
		private final JSONObject resultJSON;

		public EntityResult(List messages, JSONObject resultJSON) {
			this.messages = messages;
			this.resultJSON = resultJSON;
		}

		public List getMessages() {
			return messages;
		}

		public JSONObject getResultJSON(EntityOperation operation) {
			return resultJSON;
		}
	}

	public static class InputData {
		/** The fields the client asked to include. */
		public final List<String> include = new ArrayList<String>();

		public boolean isKeyInInclude(String key) {
			// An exact, case-sensitive match against the list.
			return include.contains(key);
		}
	}

	public static class RequestPolicy {
		/**
		 * Both flags start false; the example sets only fromWebClient.
		 */
		public boolean fromClient;
		public boolean fromWebClient;
	}
}
