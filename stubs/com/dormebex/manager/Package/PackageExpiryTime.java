/*
 * Stand-in for ZBand's client library, which is not rebuilt: when a package expires, and how that time is meant.
 */
package com.dormebex.manager.Package;

import java.util.Calendar;

public class PackageExpiryTime {
	private final String type;
	private final Calendar time;

	public PackageExpiryTime(String type, Calendar time) {
		this.type = type;
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public Calendar getTime() {
		return time;
	}
}
