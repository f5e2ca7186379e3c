/*
 * Plain holder of a company name and a unit name.
 */
package com.cysalio.vnnjsonobjects;

public class RegistrationReplyItem {

	public String companyName;
	public String unitName;
}
