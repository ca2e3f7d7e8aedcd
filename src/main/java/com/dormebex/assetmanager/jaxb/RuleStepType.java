/*
 * JAXB binding of one RuleStep element, with every field read straight from an attribute through
 * field access; the setters serve code that builds steps by hand. Index and result are required
 * attributes, but result is a Boolean object, so a step built without a result reports null from
 * isResult. Index is a primitive, so a step with no index attribute holds 0.
 */
package com.dormebex.assetmanager.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A RuleStep element: operand1 operator operand2 tested against result, then action.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleStepType")
public class RuleStepType {
	@XmlAttribute
	private String id;
	/**
	 * Primitive int, so when JAXB does not validate, an absent attribute leaves this at 0 rather
	 * than failing.
	 */
	@XmlAttribute(required = true)
	private int index;
	@XmlAttribute
	private String operand1;
	@XmlAttribute
	private String operator;
	@XmlAttribute
	private String operand2;
	@XmlAttribute(required = true)
	private Boolean result;
	@XmlAttribute
	private String action;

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

	public String getOperand1() {
		return operand1;
	}

	public void setOperand1(String operand1) {
		this.operand1 = operand1;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getOperand2() {
		return operand2;
	}

	public void setOperand2(String operand2) {
		this.operand2 = operand2;
	}

	public Boolean isResult() {
		return result;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
