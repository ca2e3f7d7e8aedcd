/*
 * Stand-in for ZBand's client library, which is not rebuilt: one system setting.
 */
package com.dormebex.manager.Setting;

public class SettingValues {
	private final String id;
	private final String value;

	public SettingValues(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
