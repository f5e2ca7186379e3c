/*
 * Reply fields held as public strings, except update, which nests the CA and RA version and URL
 * pairs.
 */
package com.cysalio.vnnreplyjsonobjects;

public class Response {
	
	public String message;
	public String siteId;
	public String companyName;
	public String siteName;
	public String siteKey;
	public String sitePollingInterval;
	public String cameraFastPollingInterval;
	public UpdateJson update;
	public String customAgentParams;
	public String triggeredEvents;
	
	
	
	
}
