/*
 * Version and URL pair, held in the CA field of UpdateJson.
 */
package com.cysalio.vnnreplyjsonobjects;

public class CAUpdateObject {
	
	public String version;
	public String url;
	
}
