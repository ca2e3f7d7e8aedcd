/*
 * Holds one step of a rule: an id, index, two operands, operator, result and action. It is built
 * from the web-service StepValues or the JAXB RuleStepType, and getRuleStepType turns it back into
 * a RuleStepType. Steps sort by index through compareTo.
 */
package com.dormebex.assetmanager;

import com.dormebex.manager.Rule.StepValues;

import java.util.UUID;

public class RuleStep implements Comparable <RuleStep> {
	private static com.dormebex.assetmanager.jaxb.ObjectFactory of;

	private String ruleStepId;
	private int index;
	private String operand1;
	private String operator;
	private String operand2;
	/**
	 * Kept as text; the JAXB form stores a Boolean, converted in each direction.
	 */
	private String result;
	private String action;

	public RuleStep() {
		if (of == null) of = new com.dormebex.assetmanager.jaxb.ObjectFactory();
	}
	
	public RuleStep(String ruleStep) {
		this();
		
		this.set(ruleStep);
	}
	
	public RuleStep(com.dormebex.assetmanager.jaxb.RuleStepType rst) {
		this();
		
		String id = rst.getId();
		// A missing or empty id in the file is replaced by a random UUID.
		if (id == null || id.length() < 1) id = UUID.randomUUID().toString();
		
		this.setRuleStepId(id);
		this.setIndex(rst.getIndex());
		this.setOperand1(rst.getOperand1());
		this.setOperator(rst.getOperator());
		this.setOperand2(rst.getOperand2());
		// The Boolean result becomes the text "true" or "false".
		this.setResult(rst.isResult().toString());
		this.setAction(rst.getAction());
	}
	
	public com.dormebex.assetmanager.jaxb.RuleStepType getRuleStepType() {
		String id = this.getRuleStepId();

		// The generated id is not stored back, so each call on a step without an id produces a new
		// one.
		if (id == null || id.length() < 1) id = UUID.randomUUID().toString();
		com.dormebex.assetmanager.jaxb.ObjectFactory of = new com.dormebex.assetmanager.jaxb.ObjectFactory();
        com.dormebex.assetmanager.jaxb.RuleStepType rst = of.createRuleStepType();
        rst.setId(id);
        rst.setIndex(this.getIndex());    
        rst.setOperand1(this.getOperand1());
        rst.setOperator(this.getOperator());
        rst.setOperand2(this.getOperand2());
        // Any text other than "true" ignoring case becomes false, and so does null; "yes" gives
        // false.
        rst.setResult(Boolean.valueOf(this.getResult()));
        rst.setAction(this.getAction());
        
		return rst;
	}
	
	public RuleStep(StepValues sv) {
		this();
		// Id and result are copied as given, without the UUID default the file form applies.
		this.setRuleStepId(sv.getId());
		this.setIndex((int) sv.getOrder());
		this.setOperand1(sv.getOperand1());
		this.setOperator(sv.getOperator());
		this.setOperand2(sv.getOperand2());
		this.setResult(sv.getResult());
		this.setAction(sv.getAction());
	}
	
	public String getRuleStepId() {
		return this.ruleStepId;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public String getOperand1() {
		return this.operand1;
	}
	
	public String getOperator() {
		return this.operator;
	}
	
	public String getOperand2() {
		return this.operand2;
	}
	
	public String getResult() {
		return this.result;
	}

	public String getAction() {
		return this.action;
	}
	
	public void setRuleStepId(String ruleStepId) {
		this.ruleStepId = ruleStepId;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setOperand1(String operand1) {
		this.operand1 = operand1;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public void setOperand2(String operand2) {
		this.operand2 = operand2;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Joins the fields with "><"; a step with index 2, operands a and b, operator =, result true
	 * and action stop gives "2><a><=><b><true><stop".
	 */
	public String toString() {
		return String.format("%s><%s><%s><%s><%s><%s", this.index, this.operand1, this.operator, this.operand2, this.result, this.action);
	}
	
	public String set(String ruleString) {
		String result = null;
		return result;
	}

	public static RuleStep parse(String ruleString) {
		return new RuleStep(ruleString);
	}
	
	public RuleStep clone() {
		return RuleStep.parse(this.toString());
	}
	
	public void act(AttributeList al) {

	}

	/**
	 * Ascending by index; equal indexes compare as 0.
	 */
	public int compareTo(RuleStep rs) {
		return Integer.compare(this.getIndex(), rs.getIndex());
	}

}
