/*
 * Stand-in for ZBand's client library, which is not rebuilt: the QueueTypeEnum constants the asset manager names.
 */
package com.dormebex.manager.Queue;

public enum QueueTypeEnum {
	MCAST, Aspera, HTTP;

	public String getValue() {
		return name();
	}
}
