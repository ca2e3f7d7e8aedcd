/*
 * Holds one rule (id, sort index, name, active and auto flags, and an ordered list of steps) and
 * converts it between the web-service RuleValues form and the JAXB RuleType form used for the
 * rules file. Both converting constructors chain to the no-argument one, which creates the step
 * list and the shared ObjectFactory that getRuleType needs. Rules sort by index through compareTo.
 */
package com.dormebex.assetmanager;

import com.dormebex.manager.Rule.RuleValues;
import com.dormebex.manager.Rule.StepValues;

import java.util.ArrayList;
import java.util.UUID;

public class Rule implements java.lang.Comparable<Rule> {
	/**
	 * Shared by every Rule and created on the first constructor call; getRuleType depends on it
	 * being set.
	 */
	private static com.dormebex.assetmanager.jaxb.ObjectFactory of;

	private String id;
	private int index;
	private String category;
	private String owner;
	private String name;
	private boolean active;
	private boolean auto;
	private ArrayList<RuleStep> steps;
	
	public Rule() {
		steps = new ArrayList<RuleStep>();

		if (of == null) of = new com.dormebex.assetmanager.jaxb.ObjectFactory();
	}

	public Rule(RuleValues rv) {
		this();
		setId(rv.getId());
		setIndex((int) rv.getOrder());
		setName(rv.getName());
		setActive(rv.isActive());
		setAuto(rv.isAuto());

		ArrayList<StepValues> zsteps = rv.getSteps();
		
		// A null step list from the service leaves the rule with no steps.
		if (zsteps != null) {
			for (StepValues sv : zsteps) {
				this.steps.add(new RuleStep(sv));
			}
		}
	}
	
	public Rule(com.dormebex.assetmanager.jaxb.RuleType rt) {
		this();
		String id = rt.getId();
		// An empty or missing id in the file is replaced by a random UUID, so each loaded rule has
		// an id.
		if (id == null || id.length() < 1) id = UUID.randomUUID().toString();
		setId(id);
		setIndex(rt.getIndex());
		setName(rt.getName());
		setActive(rt.isActive());
		setAuto(rt.isAuto());
		
		this.steps.clear();
		for (com.dormebex.assetmanager.jaxb.RuleStepType rst : rt.getRuleStep()) {
			this.steps.add(new RuleStep(rst));
		}
	}

	public com.dormebex.assetmanager.jaxb.RuleType getRuleType() {
		String id = getId();
		// The generated id is used only in the output and not stored, so a rule without an id gets
		// a different one on each call; owner and category are not written at all.
		if (id == null || id.length() < 1) id = UUID.randomUUID().toString();
		com.dormebex.assetmanager.jaxb.RuleType rt = of.createRuleType();
		rt.setId(id);
		rt.setIndex(getIndex());
		rt.setName(getName());
		rt.setActive(this.isActive());
		rt.setAuto(this.isAuto());
		
		for (RuleStep rs : this.getSteps()) {
			rt.getRuleStep().add(rs.getRuleStepType());
		}

		return rt;		
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAuto() {
		return auto;
	}

	public String getOwner() {
		return owner;
	}

	public String getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public ArrayList<RuleStep> getSteps() {
		return steps;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Orders by index ascending; equal indexes compare as 0, so Collections.sort keeps their
	 * incoming order.
	 */
	public int compareTo(Rule r) {
		return Integer.compare(this.getIndex(), r.getIndex());
	}

}
