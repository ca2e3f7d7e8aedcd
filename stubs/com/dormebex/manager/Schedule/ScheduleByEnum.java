/*
 * Stand-in for ZBand's client library, which is not rebuilt: the ScheduleByEnum constants the asset manager names.
 */
package com.dormebex.manager.Schedule;

public enum ScheduleByEnum {
	TopOfQueue, BottomOfQueue, DateTime;

	public String getValue() {
		return name();
	}

	/** An unknown name throws IllegalArgumentException. */
	public static ScheduleByEnum fromString(String value) {
		return valueOf(value);
	}
}
