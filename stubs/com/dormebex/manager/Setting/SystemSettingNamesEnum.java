/*
 * Stand-in for ZBand's client library, which is not rebuilt: the SystemSettingNamesEnum constants the asset manager names.
 */
package com.dormebex.manager.Setting;

public enum SystemSettingNamesEnum {
	AM_StableDelay, AM_ScanPeriod, AM_ResynchAMWithPitcher, MailHost, FailIngestionEmailRecipients, MailSender, ManualImportFolder;

	public String getValue() {
		return name();
	}
}
