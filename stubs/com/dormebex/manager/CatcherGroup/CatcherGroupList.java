/*
 * Stand-in for ZBand's client library, which is not rebuilt: the catcher groups DeviceManager.getCatcherGroups returns.
 */
package com.dormebex.manager.CatcherGroup;

import java.util.ArrayList;

public class CatcherGroupList {
	private final ArrayList<CatcherGroupValues> list = new ArrayList<CatcherGroupValues>();

	public ArrayList<CatcherGroupValues> getCatcherGroupValuesList() {
		return list;
	}
}
