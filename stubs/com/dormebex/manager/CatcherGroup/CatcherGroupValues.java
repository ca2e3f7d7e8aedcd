/*
 * Stand-in for ZBand's client library, which is not rebuilt: a catcher group, as a row of zCatcherGroups.
 */
package com.dormebex.manager.CatcherGroup;

public class CatcherGroupValues {
	private final String id;
	private final String name;

	public CatcherGroupValues(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
