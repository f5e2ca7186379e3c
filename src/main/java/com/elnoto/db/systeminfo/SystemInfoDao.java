/*
 * Data access for system info rows keyed by integer id, including lookups by IP address; the
 * insert, update, delete and address-listing calls are deprecated.
 */
package com.elnoto.db.systeminfo;

import com.j256.ormlite.dao.Dao;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;

public interface SystemInfoDao extends Dao<SystemInfoDto, Integer> {

    List<SystemInfoDto> getSystemInfoCollection() throws SQLException;

    SystemInfoDto getSystemInfo(InetAddress inetAddress) throws SQLException;

    @Deprecated
    void insertSystemInfo(SystemInfoDto systemInfo) throws SQLException;

    @Deprecated
    void updateSystemInfo(SystemInfoDto systemInfo) throws SQLException;

    @Deprecated
    void deleteSystemInfo(SystemInfoDto systemInfo) throws SQLException;

    @Deprecated
    List<String> getRAIPAddressesString() throws SQLException;

    @Deprecated
    List<InetAddress> getRAIPAddresses() throws SQLException;

    /**
     * Finds one row by IP address, or null when none matches.
     */
    SystemInfoDto get(InetAddress ip) throws SQLException;
}
