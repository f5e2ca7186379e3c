/*
 * Hands out one shared instance per service type. Each implementation is created on the first
 * request and the cached object is returned afterwards. Both getters are static synchronized, so
 * they lock on the class, and concurrent first calls still build only one instance.
 */
package com.cysalio.service;

import com.cysalio.service.collector_agent.CollectorAgentService;
import com.cysalio.service.collector_agent.CollectorAgentServiceImpl;
import com.cysalio.service.system_info.SystemInfoService;
import com.cysalio.service.system_info.SystemInfoServiceImpl;

/** Factory which lazily creates and caches 
 * single instances of the service classes
 *
 */
public class ServiceFactory {
	private static CollectorAgentService collectorAgentService;
	private static SystemInfoService systemInfoService;
	
	public synchronized static CollectorAgentService getCollectorAgentService() {
		if (null == collectorAgentService) {
			collectorAgentService = new CollectorAgentServiceImpl();
		}
		return collectorAgentService;
	}
	
	public synchronized static SystemInfoService getSystemInfoService() {
		if (null == systemInfoService) {
			systemInfoService = new SystemInfoServiceImpl();
		}
		return systemInfoService;
	}

}
