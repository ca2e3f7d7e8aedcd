/*
 * Stand-in for ZBand's client library, which is not rebuilt: the PitchStatusEnum constants the asset manager names.
 */
package com.dormebex.manager.Pitch;

public enum PitchStatusEnum {
	Staged, Waiting;

	public String getValue() {
		return name();
	}
}
