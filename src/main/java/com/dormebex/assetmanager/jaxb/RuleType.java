/*
 * JAXB binding of one Rule element: id, order, name and the active and auto flags come from
 * attributes, and the RuleStep children fill a list kept in document order. Fields are bound
 * directly, so the accessors serve code that copies rules in or out of the binding.
 */
package com.dormebex.assetmanager.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Rule element: the rule's fields as attributes, its steps as RuleStep elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleType")
public class RuleType {
	@XmlAttribute
	private String id;
	@XmlAttribute(required = true)
	private int index;
	@XmlAttribute
	private String name;
	/**
	 * Primitive booleans stay false when the attribute is absent, so such a rule reads back as
	 * neither active nor auto.
	 */
	@XmlAttribute
	private boolean active;
	@XmlAttribute
	private boolean auto;
	@XmlElement(name = "RuleStep")
	private List<RuleStepType> ruleStep = new ArrayList<RuleStepType>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/** The live list of steps. */
	public List<RuleStepType> getRuleStep() {
		return ruleStep;
	}
}
