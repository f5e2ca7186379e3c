/*
 * Access to proxy settings rows keyed by string, with deprecated read, update and clear
 * operations.
 */
package com.elnoto.db.proxy;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface ProxyDao extends Dao<ProxyDto, String> {

    @Deprecated
    ProxyDto getProxyInfo() throws SQLException;

    @Deprecated
    void updateProxyInfo(ProxyDto proxy) throws SQLException;

    @Deprecated
    void clearProxyInfo() throws SQLException;

}
