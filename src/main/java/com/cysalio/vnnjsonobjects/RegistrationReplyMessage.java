/*
 * Wraps one RegistrationReplyItem in its public message field.
 */
package com.cysalio.vnnjsonobjects;

import org.apache.log4j.Logger;

public class RegistrationReplyMessage {

	private static Logger log = Logger.getLogger(RegistrationReplyMessage.class.getName());
	
	public RegistrationReplyItem message;
	
	
	
}
