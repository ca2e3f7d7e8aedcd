package com.dormebex.assetmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Settings in a home without etc/AssetManager.cfg; the class runs in a JVM of its own.
 */
public class SettingsTest {
	static {
		File home = new File("target/empty-home");
		home.mkdirs();
		System.setProperty("ASSET_MANAGER_HOME", home.getAbsolutePath());
	}

	@Test
	public void withoutAConfigFileTheDefaultsStand() {
		assertEquals(60, Settings.getLong(Settings.SCAN_PERIOD));
	}
}
