package com.elnoto.fastalert;

import com.elnoto.db.systeminfo.SystemInfoDao;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

//*************************************************
// This class is responsible for getting a map of all RA's
// and their IP addresses (from the DB).  Once it has that
// information, it can set up fast listening for them
//*************************************************
@Default
@ApplicationScoped
public class FastPollSetup {
	
	private static Logger log = Logger.getLogger(FastPollSetup.class.getName());

	@Inject
	private SystemInfoDao systemInfoDao;
	
	/**
	 * Synchronized with setUpAllistening so teardown and reconcile never interleave on the shared
	 * static map.
	 */
	public synchronized void tearDownAll () {
		log.debug("Tearing Down FastCommunicatorManagers");
		
		Map<InetAddress, FastCommunicatorManager> ipToFastPoll = PersistentObjects.getFastPollMap();
		
		// If we've never initialized this map, we have nothing to tear down!
		if (ipToFastPoll == null) {
			return;
		}
		
		for (FastCommunicatorManager fastComm : ipToFastPoll.values()) {
			// Every manager in the map has had startListening called, so stopListening finds an
			// executor.
			fastComm.stopListening();
			log.debug("Tearing down: "+fastComm.toString());
		}
		
		ipToFastPoll.clear();
		
		PersistentObjects.setFastPollMap(ipToFastPoll);
	}
	
	//*****************************************************
	// setUpAllistening
	// This is simply going to get a list of all the RA addresses that we have
	// and turn all of them to fast listen.
	//*****************************************************
	public synchronized void setUpAllistening () throws SQLException {
		List<FastCommunicatorManager> fastPollsToKill;		// all that are in the currentIpToFastMap but not in ipList
		List<FastCommunicatorManager> fastPollsToRestart; 	// all that are in the currentIpToFastMap and in ipList and are not running
		List<FastCommunicatorManager> fastPollsToStart;		// all that are not in currentIpToFastMap and are in ipList
		//RA addresses are appended to the list
		Set<InetAddress> ipList = new HashSet<>();

		try{
			ipList.addAll(systemInfoDao.getRAIPAddresses());
		} catch (SQLException e) {
			log.debug("Exception getting access to the DB");
			// Rethrown before the map is touched, so a DB failure leaves existing polls as they
			// were.
			throw e;
		}
		
		Map<InetAddress, FastCommunicatorManager> currentIpToFastMap = PersistentObjects.getFastPollMap();
		
		if (currentIpToFastMap == null) {
			currentIpToFastMap = new HashMap<>();
		}
		
		fastPollsToKill = new ArrayList<FastCommunicatorManager>();
		fastPollsToRestart = new ArrayList<FastCommunicatorManager>();
		fastPollsToStart = new ArrayList<FastCommunicatorManager>();
		
		//************************************************
		// Determine what we need to do
		// - Create
		// - Recreate
		// - Destroy
		//************************************************
		for (FastCommunicatorManager fastPoll : currentIpToFastMap.values()) {
			if (ipList.contains(fastPoll.getIpAddr())) {
				if (!fastPoll.isRunning()) {
					fastPollsToRestart.add(fastPoll);
				}
			} else {
				fastPollsToKill.add(fastPoll);
			}
		}

		for (InetAddress ip : ipList) {
			if (!currentIpToFastMap.containsKey(ip)) {
				fastPollsToStart.add(new FastCommunicatorManager(ip));
			}
		}
		
		//************************************************
		// Execute rules
		//************************************************
		for (FastCommunicatorManager fastPoll : fastPollsToStart) {
			try {
				log.debug("STARTING NEW LISTENING FOR "+fastPoll.getIpAddr());
				fastPoll.startListening();
				// Stored even when startListening returns false. The next call then sees a stopped
				// manager and replaces it.
				currentIpToFastMap.put(fastPoll.getIpAddr(), fastPoll);
			} catch (Exception ex) {
				log.debug("ERROR - We exceptioned on start "+fastPoll);
			}
		}
		
		for (FastCommunicatorManager fastPoll : fastPollsToRestart) {
			try {
				fastPoll.stopListening();
				currentIpToFastMap.remove(fastPoll.getIpAddr());
				
				// A fresh manager is needed because startListening starts a given manager only
				// once.
				FastCommunicatorManager newFastPoll = new FastCommunicatorManager(fastPoll.getIpAddr());
				
				newFastPoll.startListening();
			
				log.debug("RESTARTING NEW LISTENING FOR "+fastPoll.getIpAddr());
				
				currentIpToFastMap.put(newFastPoll.getIpAddr(), newFastPoll);
			} catch (Exception ex) {
				log.debug("ERROR - We're already listening on "+fastPoll);
			}
		}
		
		for (FastCommunicatorManager fastPoll : fastPollsToKill) {
			fastPoll.stopListening();
			currentIpToFastMap.remove(fastPoll.getIpAddr());
		}
		
		// Stores the map back, which is how the first call creates it.
		PersistentObjects.setFastPollMap(currentIpToFastMap);
		
		log.debug("FastPoll Enabled for: ");
		
		for (FastCommunicatorManager fastPoll : currentIpToFastMap.values()) {
			log.debug("\t"+fastPoll.getIpAddr());
		}
	}
}
