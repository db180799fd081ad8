package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.List;
import java.util.Map;

public class SDPAPIForm {
	private final List<Map> entityInputMaps;

	public SDPAPIForm(List<Map> entityInputMaps) {
		this.entityInputMaps = entityInputMaps;
	}

	/** The input fields of the request's entity at the index. */
	public Map getEntityInputMap(int index) {
		return entityInputMaps.get(index);
	}
}
