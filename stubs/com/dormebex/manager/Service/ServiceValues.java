/*
 * Stand-in for ZBand's client library, which is not rebuilt: a distribution service, as a row of zServices.
 */
package com.dormebex.manager.Service;

public class ServiceValues {
	private final String id;
	private final String name;

	public ServiceValues(String id, String name) {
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
