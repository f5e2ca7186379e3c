/*
 * Carries one switch's SNMP polling settings between this side and an RA: its address, SNMP port,
 * community string, probe type, OID group, and auth and privacy protocols. The address is set only
 * by the constructor and has no setter, so it identifies the switch for the object's lifetime.
 * Every other field stays null until its setter runs.
 */
package com.elnoto.db.switchconfig;

import com.elnoto.v2.discovery.snmp.SnmpDefinitions;

import java.net.InetAddress;

/**
 * Switch configuration exchanged with an RA as JSON (ADD_SWITCH, DELETE_SWITCH, GET_SWITCHES).
 */
public class SwitchConfigDto {

    private InetAddress ip;
    /**
     * This is Integer rather than int, so an unset port stays null instead of reading as 0.
     */
    private Integer port;
    private String commString;
    private SnmpDefinitions.ProbeType probeType;
    private String oidGroup;
    private SnmpDefinitions.AuthProtocol authProtocol;
    private SnmpDefinitions.PrivacyProtocol privacyProtocol;

    public SwitchConfigDto(InetAddress ip) {
        this.ip = ip;
    }

    public InetAddress getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public SnmpDefinitions.ProbeType getProbeType() {
        return probeType;
    }

    public String getOidGroup() {
        return oidGroup;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setCommString(String commString) {
        this.commString = commString;
    }

    public void setProbeType(SnmpDefinitions.ProbeType probeType) {
        this.probeType = probeType;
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
