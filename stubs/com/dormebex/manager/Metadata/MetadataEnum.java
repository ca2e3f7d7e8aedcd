/*
 * Stand-in for ZBand's client library, which is not rebuilt: the metadata names and values the asset manager sets.
 */
package com.dormebex.manager.Metadata;

public enum MetadataEnum {
	MP_Staged("Staged"), MP_Staged_False("false");

	private final String value;

	MetadataEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
