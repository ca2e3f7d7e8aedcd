/*
 * Stand-in for ZBand's client library, which is not rebuilt: one of the checked failures its calls declare.
 */
package com.dormebex.manager.WSException;

public class WSInvalidFilterValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public WSInvalidFilterValueException(String message) {
		super(message);
	}
}
