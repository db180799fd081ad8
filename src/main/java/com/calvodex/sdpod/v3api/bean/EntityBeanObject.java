/*
 * A JSON object for an entity whose id sits under the key id, which can be marked as partial.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** An entity as JSON. */
public class EntityBeanObject extends JSONObject {
	private boolean partialObject;

	public Long getId() {
		// optLong gives 0 when id is absent or not a number, so getId never returns null.
		return optLong("id");
	}

	public void setPartialObject(boolean partialObject) {
		this.partialObject = partialObject;
	}
}
