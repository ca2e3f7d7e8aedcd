/*
 * Stand-in for ZBand's client library, which is not rebuilt: a scheduled package, known by its name.
 */
package com.dormebex.manager.Schedule;

public class SchedulePackages {
	private final String name;

	public SchedulePackages(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
