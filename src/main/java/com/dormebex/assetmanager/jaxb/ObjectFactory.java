package com.dormebex.assetmanager.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Binding of the rule sets kept in etc/rules.xml, as etc/rules.xsd describes them. A RuleSet
 * element reads back as RuleSetType itself, which is its root element.
 */
@XmlRegistry
public class ObjectFactory {
	private static final QName RULE_SET = new QName("RuleSet");

	/** Makes RuleSetType, the root element, known to the context of this package. */
	public RuleSetType createRuleSetType() {
		return new RuleSetType();
	}

	public RuleType createRuleType() {
		return new RuleType();
	}

	public RuleStepType createRuleStepType() {
		return new RuleStepType();
	}

	public JAXBElement<RuleSetType> createRuleSet(RuleSetType value) {
		return new JAXBElement<RuleSetType>(RULE_SET, RuleSetType.class, null, value);
	}
}
