/*
 * Stand-in for ZBand's client library, which is not rebuilt: a queue (type MCAST, Aspera or HTTP) of a service, as a row of zQueues.
 */
package com.dormebex.manager.Queue;

public class QueueValues {
	private final String id;
	private final String name;
	private final String type;
	private final String serviceid;

	public QueueValues(String id, String name, String type, String serviceid) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.serviceid = serviceid;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getServiceid() {
		return serviceid;
	}
}
