/*
 * Carries one device's settings between this side and an RA: its address, names and description,
 * and its SNMP settings (probe type, port, community string, OID group, auth and privacy
 * protocols). Callers can build a full record, or just an id or an address to name a device. The
 * device type is held as a class name string, and the SNMP port can be set from raw text that is
 * parsed leniently.
 */
package com.elnoto.db.deviceconfig;

import com.elnoto.v2.discovery.snmp.SnmpDefinitions;

import java.net.InetAddress;

/**
 * Device configuration exchanged with an RA as JSON (ADD_DEVICE, DELETE_DEVICE, GET_DEVICES).
 */
public class DeviceConfigDto {

    private Long id;
    private InetAddress ip;
    // Class name of the device type (a Class does not serialize to JSON)
    private String type;
    private String deviceName;
    private String deviceType;
    private SnmpDefinitions.ProbeType probeType;
    private String description;
    private Integer snmpPort;
    private String commString;
    private String oidGroup;
    private SnmpDefinitions.AuthProtocol authProtocol;
    private SnmpDefinitions.PrivacyProtocol privacyProtocol;

    public DeviceConfigDto() {
    }

    public DeviceConfigDto(long id) {
        this.id = id;
    }

    public DeviceConfigDto(InetAddress ip) {
        this.ip = ip;
    }

    public Long getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public SnmpDefinitions.ProbeType getProbeType() {
        return probeType;
    }

    public String getDescription() {
        return description;
    }

    public Integer getSnmpPort() {
        return snmpPort;
    }

    public InetAddress getIp() {
        return ip;
    }

    public void setIp(InetAddress ip) {
        this.ip = ip;
    }

    /**
     * Keeps only the class name; for example, String.class stores "java.lang.String". A null class
     * throws NullPointerException here.
     */
    public void setType(Class<?> type) {
        this.type = type.getName();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setProbeType(SnmpDefinitions.ProbeType probeType) {
        this.probeType = probeType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Missing or non-numeric text gives no port.
     */
    public void setSnmpPort(String snmpPort) {
        // For example, " 161 " trims to 161, while "16a" or "" gives null. A null argument throws
        // NullPointerException at trim, and that is caught so it also gives null.
        try {
            this.snmpPort = Integer.valueOf(snmpPort.trim());
        } catch (NumberFormatException | NullPointerException e) {
            this.snmpPort = null;
        }
    }

    /**
     * A bare null argument matches both setSnmpPort overloads, so Java requires a cast such as
     * (Integer) null to pick one.
     */
    public void setSnmpPort(Integer snmpPort) {
        this.snmpPort = snmpPort;
    }

    public void setCommString(String commString) {
        this.commString = commString;
    }

    public String getOidGroup() {
        return oidGroup;
    }

    public void setOidGroup(String oidGroup) {
        this.oidGroup = oidGroup;
    }

    public void setAuthProtocol(SnmpDefinitions.AuthProtocol authProtocol) {
        this.authProtocol = authProtocol;
    }

    public void setPrivacyProtocol(SnmpDefinitions.PrivacyProtocol privacyProtocol) {
        this.privacyProtocol = privacyProtocol;
    }
}
