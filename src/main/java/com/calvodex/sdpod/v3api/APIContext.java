package com.calvodex.sdpod.v3api;

/** The API request being served by the current thread. */
public class APIContext {
	private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return API_REQUEST.get();
	}

	public static void setAPIRequest(APIRequest apiRequest) {
		API_REQUEST.set(apiRequest);
	}
}
