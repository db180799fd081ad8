/* Sign-in stand-in: the signed-in user's id and roles. */
package com.adventnet.authentication;

import java.util.List;

public class Credential {
	private final Long userId;
	private final List roles;

	public Credential(Long userId, List roles) {
		this.userId = userId;
		this.roles = roles;
	}

	public Long getUserId() {
		return userId;
	}

	public List getRoles() {
		return roles;
	}
}
