/*
 * Pairs one CAUpdateObject and one RAUpdateObject under the fields CA and RA.
 */
package com.cysalio.vnnreplyjsonobjects;

public class UpdateJson {
	
	public CAUpdateObject CA;
	public RAUpdateObject RA;

}
