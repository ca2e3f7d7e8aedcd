/*
 * Stand-in for ZBand's client library, which is not rebuilt: the PackageEncryptEnum constants the asset manager names.
 */
package com.dormebex.manager.Package;

public enum PackageEncryptEnum {
	ToBeEncrypted, Disabled;

	public String getValue() {
		return name();
	}
}
