/*
 * Holds, as given, the extra fields a list caller requires, such as dependencies in the example.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

public class ListInfo {
	private final List<String> requiredFields;

	public ListInfo(List<String> requiredFields) {
		this.requiredFields = requiredFields;
	}

	public List<String> getRequiredFields() {
		return requiredFields;
	}
}
