/*
 * On Windows, initialize rewrites the service's JVM settings stored in the registry under
 * HKEY_LOCAL_MACHINE. It reads the Options string array, trims it, drops blank entries and removes
 * blacklisted flags. It then appends any missing whitelisted flags, adds or removes the IPv6 and
 * javax.net.debug flags according to the custom agent config map, and writes the list back. After
 * that it sets the initial heap value and, when configured, the maximum heap value. Each registry
 * access tries the Wow6432Node key first and falls back to the other key when that attempt throws.
 */
package com.cysalio.startup;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.config.ConfigService;
import com.elnoto.platform.os.windows.Windows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class CaStartupInitWindows extends CaStartupInit {
	private static final String CA_REG_KEY_64 = "SOFTWARE\\Wow6432Node\\" +
			"Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorCA\\" +
			"Parameters\\Java";
	private static final String CA_REG_KEY_32 = "SOFTWARE\\" +
			"Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorCA\\" +
			"Parameters\\Java";
	private static final String OPTIONS_VAL_NAME = "Options";
	private static final String JVM_MIN_MEM_VAL_NAME = "JvmMs";
	private static final String JVM_MAX_MEM_VAL_NAME = "JvmMx";
	private static final int JVM_MIN_MEM_DEFAULT = 10;
	/**
	 * Flags removed from Options if present; only exact, trimmed matches are affected.
	 */
	private static final String flagBlacklist[] = {
		"-Djavax.net.ssl.trustStoreType=WINDOWS-ROOT",
		"-Dcom.sun.security.enableAIAcaIssuers=true",
	};
	/**
	 * Flags appended in this order when not already present; entries already there keep their
	 * position.
	 */
	private static final String flagWhiteList[] = {
		"-XX:+UseG1GC",
		"-XX:MinHeapFreeRatio=10",
		"-XX:MaxHeapFreeRatio=10",
		"-XX:GCTimeRatio=1",
		"-Dcom.jacob.autogc=true",
		"-Dorg.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER=true",
		"-Dhttps.protocols=TLSv1,TLSv1.1,TLSv1.2",
	};
	private static final String caOnlyFlagWhitelist[] = {
		"\"-XX:OnOutOfMemoryError=..\\..\\..\\ElnotoUtils\\RestartBatFolder\\CAOOM.bat\"",
	};
	
	@Inject
	private Logger log;
	
	@Inject
	private ConfigService configService;

	@Override
	public void initialize() {
		changeRegistryParameters();
	}
	
	
	private void changeRegistryParameters() {
		log.debug("In changeRegistryParameters");
		// May be null; every config-driven step below is then skipped, leaving those flags as they
		// were in the registry.
		Map config = configService.getCustomAgentParamsAsMap();
		String jvmMaxMemDefault = null;
		
		int k;
		String REG_KEY_64 = CA_REG_KEY_64;
		String REG_KEY_32 = CA_REG_KEY_32;
		String[] optionsRegValues = null;
		try {
			optionsRegValues =
					Advapi32Util.registryGetStringArray(
							WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, OPTIONS_VAL_NAME);
		} catch (Exception e) {
			// Any exception from the first read, such as a missing key, sends the read to the
			// second key. If both fail, optionsRegValues stays null and the method returns without
			// changing anything.
			try {
				optionsRegValues =
						Advapi32Util.registryGetStringArray(
								WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, OPTIONS_VAL_NAME);
			} catch (Exception e2) {
				log.error("", e2);
			}
		}
		if (optionsRegValues == null) {
			log.debug("optionsRegValues is null");
			return;
		}
		
		List<String> optionsRegList = new ArrayList<>();
		for (String optionRegVal : optionsRegValues) {
			if (optionRegVal != null && !optionRegVal.isEmpty()) {
				// Trimming keeps the later contains and remove calls working on exact strings. For
				// example, " -XX:+UseG1GC " becomes "-XX:+UseG1GC" and is not appended a second
				// time.
				optionsRegList.add(optionRegVal.trim());
			}
		}
		
		//remove options from the black list
		for (String black : flagBlacklist) {
			optionsRegList.remove(black);
		}
		 
		//add options from white list
		for (String white : flagWhiteList) {
			if ( ! optionsRegList.contains(white)) {
				 optionsRegList.add(white);
			 }
		}
		
		// CA only - add options from white list
		for (String white : caOnlyFlagWhitelist) {
			if ( ! optionsRegList.contains(white)) {
				 optionsRegList.add(white);
			 }
		}
		
		//IPv6 preference option
		if (config != null && 
				config.containsKey("preferIPv6") && 
				"true".equals(config.get("preferIPv6"))) {

			if (!optionsRegList.contains("-Djava.net.preferIPv6Addresses=true")) {
				optionsRegList.add("-Djava.net.preferIPv6Addresses=true");
			}

			if (!optionsRegList.contains("-Djava.net.preferIPv4Stack=false")) {
				optionsRegList.add("-Djava.net.preferIPv4Stack=false");
			}
		}

		// Runs whenever preferIPv6 is absent or not exactly the string true, so an earlier true
		// setting is undone; both flags are removed together.
		if (config != null &&
				(!config.containsKey("preferIPv6") ||
						!"true".equals(config.get("preferIPv6")) )) {
			optionsRegList.remove("-Djava.net.preferIPv6Addresses=true");
			optionsRegList.remove("-Djava.net.preferIPv4Stack=false");
		}
		
		//Crypt debug option
		if (config != null && config.containsKey("netDebugCa") &&
				!optionsRegList.contains("-Djavax.net.debug=" + 
						config.get("netDebugCa")) ) {
			// Reached only when netDebugCa is set and its exact flag is absent. Every older
			// -Djavax.net.debug= entry is dropped so only the configured value remains; for
			// example, a value of all replaces -Djavax.net.debug=ssl.
			optionsRegList.removeIf(option -> option.startsWith("-Djavax.net.debug="));
			optionsRegList.add("-Djavax.net.debug=" + 
					config.get("netDebugCa"));
		}
		
		// With netDebugCa absent from a non-null config, all debug flags are stripped.
		if (config != null && (!config.containsKey("netDebugCa"))) {
			Iterator<String> it = optionsRegList.iterator();
			while (it.hasNext()) {
				if (it.next().startsWith("-Djavax.net.debug=")) {
					it.remove();
				}
			}
		}
		
		// The array keeps the list order: original entries first, then additions in the order they
		// were made.
		String[] resultRegValues = new String[optionsRegList.size()];
		for (k = 0; k < optionsRegList.size(); k++) {
			resultRegValues[k] = optionsRegList.get(k);
		}
		
		try {
			Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, 
					REG_KEY_64, OPTIONS_VAL_NAME, resultRegValues);
		} catch (Exception ex) {
			try {
				Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, 
						REG_KEY_32, OPTIONS_VAL_NAME, resultRegValues);
			} catch (Exception ex2) {
				log.error("", ex2);
			}
		}
		
		//set memory parameters
		try {
			// The read throws when the key or value is missing under the first path. That skips
			// the write there and retries both steps on the second key.
			Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
					REG_KEY_64, JVM_MIN_MEM_VAL_NAME);
			// JvmMs is overwritten with JVM_MIN_MEM_DEFAULT, whatever value was stored before.
			Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
					REG_KEY_64, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);
		} catch (Exception ex) {
			try {
				Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
						REG_KEY_32, JVM_MIN_MEM_VAL_NAME);
				Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
						REG_KEY_32, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);
			} catch (Exception ex2) {
				log.error("", ex2);
			}
		}
		
		if (config != null && config.containsKey("maxMemoryValueCa")) {
			jvmMaxMemDefault = config.get("maxMemoryValueCa").toString();
		}
		
		if (jvmMaxMemDefault != null) {
			log.info("jvmMaxMemDefault: " + jvmMaxMemDefault);
			try {
				Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
						REG_KEY_64, JVM_MAX_MEM_VAL_NAME);
				// A non-numeric maxMemoryValueCa makes parseInt throw, which also falls through to
				// the second key, where it fails again and the stack trace is only printed.
				Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
						REG_KEY_64, JVM_MAX_MEM_VAL_NAME, 
						Integer.parseInt(jvmMaxMemDefault));
			} catch (Exception ex) {
				try {
					Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
							REG_KEY_32, JVM_MAX_MEM_VAL_NAME);
					Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, 
							REG_KEY_32, JVM_MAX_MEM_VAL_NAME, 
							Integer.parseInt(jvmMaxMemDefault));
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}		
		}
		
	}

}
