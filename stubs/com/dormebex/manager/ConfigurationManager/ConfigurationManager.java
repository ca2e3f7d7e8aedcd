/*
 * Stand-in for ZBand's client library, which is not rebuilt. The asset manager takes its settings from its file over
 * its defaults, so no system settings are kept here.
 */
package com.dormebex.manager.ConfigurationManager;

import com.dormebex.manager.Setting.SettingValues;

import java.util.ArrayList;

public class ConfigurationManager {

	public static ConfigurationManager getInstance(String user) {
		return new ConfigurationManager();
	}

	public ArrayList<SettingValues> getAllSystemSettings() {
		return new ArrayList<SettingValues>();
	}
}
