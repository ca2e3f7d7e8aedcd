/*
 * Stand-in for ZBand's client library, which is not rebuilt: one step of a rule, as a row of zRuleSteps.
 */
package com.dormebex.manager.Rule;

public class StepValues {
	private final String id;
	private final long order;
	private final String operand1;
	private final String operator;
	private final String operand2;
	private final String result;
	private final String action;

	public StepValues(String id, long order, String operand1, String operator, String operand2, String result, String action) {
		this.id = id;
		this.order = order;
		this.operand1 = operand1;
		this.operator = operator;
		this.operand2 = operand2;
		this.result = result;
		this.action = action;
	}

	public String getId() {
		return id;
	}

	public long getOrder() {
		return order;
	}

	public String getOperand1() {
		return operand1;
	}

	public String getOperator() {
		return operator;
	}

	public String getOperand2() {
		return operand2;
	}

	public String getResult() {
		return result;
	}

	public String getAction() {
		return action;
	}
}
