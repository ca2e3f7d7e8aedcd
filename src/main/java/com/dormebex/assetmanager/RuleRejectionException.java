/*
 * Exception that carries the name of the rejected rule and a copy of the attributes it was applied
 * to.
 */
package com.dormebex.assetmanager;

public class RuleRejectionException extends Exception {
	private static final long serialVersionUID = 1L;
	private String ruleName;
	private AttributeList attributes;
	
	
	public RuleRejectionException(String rulename, String msg, AttributeList attributeList) {
		super(msg);
		setRuleName(rulename);
		setAttributes(attributeList);
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String rulename) {
		// A null name throws NullPointerException here.
		ruleName = new String(rulename);
	}

	public AttributeList getAttributes() {
		return attributes;
	}

	public void setAttributes(AttributeList attributeList) {
		// Copies into a new list so later changes to the caller's list do not show here.
		attributes = new AttributeList();
		attributes.addAll(attributeList);
	}
}
