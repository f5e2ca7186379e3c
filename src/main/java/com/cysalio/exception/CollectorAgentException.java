/*
 * Checked exception with a message and, optionally, the exception that caused it.
 */
package com.cysalio.exception;

public class CollectorAgentException extends Exception {
	public CollectorAgentException(String text) {
		super(text);
	}

	public CollectorAgentException(String text, Exception ex) {
		super(text, ex);
	}
}
