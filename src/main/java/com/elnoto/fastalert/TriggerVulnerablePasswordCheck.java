/*
 * Reads the current triggered-events map from config, or starts an empty one, and stamps the
 * vulnerability-check key with the current epoch milliseconds. It saves the whole map back as JSON
 * and then triggers the job that shares config with the RAs. Each step logs its own failure, and a
 * failed save does not stop the trigger.
 */
package com.elnoto.fastalert;

import com.cysalio.quartz.ShareConfigToRAs;
import com.elnoto.config.CAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

//***************************************************************
// Places an HTTP_CAMERA_VULN_CHECK entry into the TRIGGERED_EVENTS
// map in config and pushes config out to all RAs
//***************************************************************
@Default
@ApplicationScoped
public class TriggerVulnerablePasswordCheck {
	
	private static Logger log = CustomLoggerAwareLogger.getLogger(TriggerVulnerablePasswordCheck.class);

	@Inject
	private CAConfigService caConfig;

	@Inject
	private ConfigDao configDao;

	@Inject
	private ShareConfigToRAs raShare;
	
	//****************************************************************
	// Add the key pair to the config for TRIGGERED_EVENTS
	// and then call the config push job
	//****************************************************************
	public void triggerCheck() {
		Date date = new Date();
		Map<String, String> triggeredEventsMap = caConfig.getTriggeredEventsAsMap();
		if (triggeredEventsMap == null) {
			triggeredEventsMap = new HashMap<>();
		}
		// Overwrites any earlier stamp under this key and keeps every other entry in the map.
		triggeredEventsMap.put("HTTP_CAMERA_VULN_CHECK", date.getTime()+"");
		try {
			configDao.addOrUpdateKeyValue("TRIGGERED_EVENTS", GsonUtils.getBasicGson().toJson(triggeredEventsMap));
		} catch (Exception ex) {
			log.error("", ex);
		}
		// This runs even when the save above failed, in which case the RAs receive the config as
		// it was before.
		try{
			raShare.trigger();
		} catch (SchedulerException ex) {
			log.error("", ex);
		}
	}

}
