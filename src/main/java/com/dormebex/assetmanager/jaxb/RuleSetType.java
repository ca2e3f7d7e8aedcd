/*
 * JAXB binding of the RuleSet root element. Field access fills one list with the Rule children in
 * document order. The list starts empty, so a set with no rules reads back as an empty list rather
 * than null.
 */
package com.dormebex.assetmanager.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The RuleSet element: its rules in order.
 */
@XmlRootElement(name = "RuleSet")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleSetType")
public class RuleSetType {
	@XmlElement(name = "Rule")
	private List<RuleType> rule = new ArrayList<RuleType>();

	/** The live list of rules. */
	public List<RuleType> getRule() {
		return rule;
	}
}
