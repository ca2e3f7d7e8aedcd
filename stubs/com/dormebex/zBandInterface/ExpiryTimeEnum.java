/*
 * Stand-in for ZBand's client library, which is not rebuilt: the ExpiryTimeEnum constants the asset manager names.
 */
package com.dormebex.zBandInterface;

public enum ExpiryTimeEnum {
	Absolute;

	public String getValue() {
		return name();
	}
}
