/* Sign-in stand-in: holds the signed-in user's credential for the current thread. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {
	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

	public static Credential getUserCredential() {
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential) {
		CREDENTIAL.set(credential);
	}
}
