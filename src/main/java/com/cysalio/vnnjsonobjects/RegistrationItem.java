/*
 * Plain holder of a registration key in one public field.
 */
package com.cysalio.vnnjsonobjects;

public class RegistrationItem {

	public String registrationKey;
	
	
	
	

}
