/*
 * Stand-in for ZBand's client library, which is not rebuilt: one metadata property of a package.
 */
package com.dormebex.manager.Metadata;

public class MetadataValues {
	private final String property;
	private final String value;

	public MetadataValues(String property, String value) {
		this.property = property;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getValue() {
		return value;
	}
}
