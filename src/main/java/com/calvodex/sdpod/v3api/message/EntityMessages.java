package com.calvodex.sdpod.v3api.message;

import java.util.List;

/** The messages an operation left for one entity. */
public class EntityMessages {
	private final List<Message> messages;

	public EntityMessages(List<Message> messages) {
		this.messages = messages;
	}

	public List<Message> getMessages() {
		return messages;
	}
}
