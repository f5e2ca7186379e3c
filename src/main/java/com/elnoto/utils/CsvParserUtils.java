/*
 * Turns Excel-format CSV files, read with the platform's default charset, into device, OID and
 * credential DTOs, skipping the first record of each file as a header. parseDevices and parseOids
 * catch every exception, log it and return the rows built before it. parseDevicePasswords lets IO
 * and parsing errors reach the caller.
 */
package com.elnoto.utils;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.oid.OidDto;
import com.elnoto.v2.discovery.snmp.SnmpDefinitions;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

public class CsvParserUtils {
	private static Logger log = Logger.getLogger(CsvParserUtils.class.getName());

	
	/**
	 * Columns are IP, name, device type, probe type and description, then SNMP port, community
	 * string and OID group. The last three are read only when the probe type is not PING.
	 */
	public List<DeviceConfigDto> parseDevices(File deviceCSV) {
		
		List<DeviceConfigDto> dtos = new ArrayList<DeviceConfigDto>();
		InetAddress deviceIp;
		try (CSVParser deviceParser = CSVParser.parse(deviceCSV, Charset.defaultCharset(), CSVFormat.EXCEL)) {
			log.debug("Got file path: " + deviceCSV.getCanonicalPath());
			log.debug(deviceParser.getRecordNumber());
			// first record is the header row
			for (CSVRecord rec: deviceParser.getRecords()) {	
				if (rec.getRecordNumber() == 1) continue;
					deviceIp = InetAddressUtils.forString(rec.get(0));
					DeviceConfigDto deviceDto = new DeviceConfigDto(deviceIp);
					deviceDto.setType(IoTDevice.class);
					deviceDto.setDeviceName(rec.get(1));
					deviceDto.setDeviceType(rec.get(2));
					
					SnmpDefinitions.ProbeType probeType = SnmpDefinitions.ProbeType.valueOf("PING");
					// A missing or unknown probe type column falls back to PING, so such a row
					// still loads without SNMP fields.
					try {
						probeType = SnmpDefinitions.ProbeType.valueOf(rec.get(3));
					} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
						probeType = SnmpDefinitions.ProbeType.valueOf("PING");
					}
					deviceDto.setProbeType(probeType);
					// A missing description column is not caught here: it ends the whole parse,
					// dropping this row and all later ones.
					deviceDto.setDescription(rec.get(4));
					
					if (!(probeType.toString().equals("PING"))) {
						deviceDto.setSnmpPort(rec.get(5));
						deviceDto.setCommString(rec.get(6));
						deviceDto.setOidGroup(rec.get(7));
					}
					dtos.add(deviceDto);
			}		
		} catch (Exception e) {

			log.error("Exception loading device.csv: " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return dtos;
	}
	
	
	
	/**
	 * Columns are collection, OID, object descriptor, syntax, attribute-or-performance type, and a
	 * unit read only for PERFORMANCE rows. Syntax and type are upper-cased and the unit
	 * lower-cased.
	 */
	public List<OidDto> parseOids(File oidCSV) {
		List<OidDto> dtos = new ArrayList<OidDto>();
		
		try (CSVParser oidParser = CSVParser.parse(oidCSV, Charset.defaultCharset(), CSVFormat.EXCEL)) {
			log.debug("Got file path: " + oidCSV.getCanonicalPath());
			
			for (CSVRecord rec: oidParser.getRecords()) {
				if (rec.getRecordNumber() == 1) continue;
				// Only the first two columns are required; a row lacking them ends the parse and
				// returns the rows built so far.
				OidDto oidDto = new OidDto();
				oidDto.setId(null);
				//Create the base entry for the global oid collection
				oidDto.setOid_Collection(rec.get(0));
				//Add the oid, object descriptor, value type, and attribute_performance indicator for the collection
				oidDto.setOid(rec.get(1));
						 
				// Missing or invalid later columns keep fields already set. For example, a row
				// with only collection, OID and "desc" gets descriptor "desc", type ATTRIBUTE,
				// unit "", and syntax "" if it was null.
				OidDto.FieldType fieldType = OidDto.FieldType.valueOf("ATTRIBUTE");
				try{
					oidDto.setObject_descriptor(rec.get(2));
					oidDto.setSyntax(rec.get(3).toUpperCase());
					fieldType = OidDto.FieldType.valueOf(rec.get(4).toUpperCase());
					oidDto.setAttr_perf(fieldType);
					if (fieldType.toString().equals("PERFORMANCE")) {
						oidDto.setPerf_unit(rec.get(5).toLowerCase());
					} else {
						oidDto.setPerf_unit("");
					}
				} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
					oidDto.setObject_descriptor(Objects.toString(oidDto.getObject_descriptor(), ""));
					oidDto.setSyntax(Objects.toString(oidDto.getSyntax(), ""));
					oidDto.setAttr_perf(fieldType);
					oidDto.setPerf_unit("");
				}
				dtos.add(oidDto);
			}
		} catch (Exception e) {
			log.error("Exception loading OidCollection.csv: " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return dtos;
	}
	
	
	
	/**
	 * Each row becomes a camera credential from its IP, username and password columns. Unlike the
	 * other parsers, a bad row fails the whole call and returns no partial list.
	 */
	@Deprecated
	public List<CredentialDto> parseDevicePasswords(InputStream passwordCSV) throws IOException {
		List<CredentialDto> dtos = new ArrayList<>();
	
		try (CSVParser passwordParser = CSVParser.parse(passwordCSV, Charset.defaultCharset(), CSVFormat.EXCEL)) {
			for (CSVRecord rec : passwordParser.getRecords()) {
				if (rec.getRecordNumber() == 1)
					continue;
				DeviceCredentialDto deviceCredentialsDto = DeviceCredentialDto.forCamera(InetAddressUtils.forString(rec.get(0)));
				deviceCredentialsDto.setUsername(rec.get(1));
				deviceCredentialsDto.setPassword(rec.get(2));
				dtos.add(deviceCredentialsDto);
			}
		}
		return dtos;
	}

}
