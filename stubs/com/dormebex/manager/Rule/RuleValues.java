/*
 * Stand-in for ZBand's client library, which is not rebuilt: a rule with its steps, as a row of zRules.
 */
package com.dormebex.manager.Rule;

import java.util.ArrayList;

public class RuleValues {
	private final String id;
	private final String name;
	private final long order;
	private final boolean active;
	private final boolean auto;
	private final ArrayList<StepValues> steps = new ArrayList<StepValues>();

	public RuleValues(String id, String name, long order, boolean active, boolean auto) {
		this.id = id;
		this.name = name;
		this.order = order;
		this.active = active;
		this.auto = auto;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getOrder() {
		return order;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAuto() {
		return auto;
	}

	public ArrayList<StepValues> getSteps() {
		return steps;
	}
}
