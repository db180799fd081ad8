/*
 * Wraps one numeric error code that an operation left for an entity.
 */
package com.calvodex.sdpod.v3api.message;

public class Message {
	private final int errorCode;

	public Message(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
