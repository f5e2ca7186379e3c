/*
 * Holds the shared address-to-manager map in a static field that stays null until it is first set;
 * the getter returns the same map instance, so FastPollSetup edits it in place.
 */
package com.elnoto.fastalert;

import java.net.InetAddress;
import java.util.Map;

import org.apache.log4j.Logger;

//********************************************
// Holds objects that need to persist between
// calls, outside of the DB.
//********************************************
public class PersistentObjects {
	private static Logger log = Logger.getLogger(PersistentObjects.class.getName());

	private static Map<InetAddress, FastCommunicatorManager> fastPollManagers;
	
	public static Map<InetAddress, FastCommunicatorManager> getFastPollMap() {
		return fastPollManagers;
	}
	
	public static void setFastPollMap (Map<InetAddress, FastCommunicatorManager> fastPollManagersToSet) {
		fastPollManagers = fastPollManagersToSet;
	}
	
	
}
