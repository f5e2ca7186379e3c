/*
 * Version and URL pair, held in the RA field of UpdateJson.
 */
package com.cysalio.vnnreplyjsonobjects;

public class RAUpdateObject {



	public String version;
	public String url;
	
}
