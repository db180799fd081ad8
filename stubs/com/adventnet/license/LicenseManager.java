/* Licence stand-in: this build holds no licence, so every module and every edition is refused. */
package com.adventnet.license;

public final class LicenseManager {
	public static boolean isModuleLicensed(String module) {
		return false;
	}

	public static boolean isEditionLicensed(String edition) {
		return false;
	}
}
