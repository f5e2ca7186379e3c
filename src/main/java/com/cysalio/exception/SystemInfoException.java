/*
 * Checked exception holding a message and, optionally, its underlying cause.
 */
package com.cysalio.exception;

public class SystemInfoException extends Exception {
	public SystemInfoException(String text) {
		super(text);
	}

	public SystemInfoException(String text, Exception ex) {
		super(text, ex);
	}

}
