/*
 * Stores proxy settings through ORMLite as the default application-scoped bean, with deprecated
 * helpers over the inherited DAO methods.
 */
package com.elnoto.db.proxy;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class ProxyDaoImpl extends BaseDaoImpl<ProxyDto, String> implements ProxyDao {

    public ProxyDaoImpl() throws SQLException {
        super(ProxyDto.class);
    }

    @Inject
    public ProxyDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ProxyDto.class);
    }

    @Override
    @Deprecated
    public ProxyDto getProxyInfo() throws SQLException {
        // returns the first entry, or null if there is none
        return queryBuilder().queryForFirst();
    }

    @Override
    @Deprecated
    public void updateProxyInfo(ProxyDto proxy) throws SQLException {
        // Updates the row that matches the proxy's id. If no row matches, nothing is inserted.
        update(proxy);
    }

    @Override
    @Deprecated
    public void clearProxyInfo() throws SQLException {
        // With no where clause this update applies to every row, blanking the four proxy columns
        // while leaving the rows in place.
        updateBuilder().updateColumnValue("proxyUrl", null)
                .updateColumnValue("proxyPort", null)
                .updateColumnValue("proxyEncrPassword", null)
                .updateColumnValue("proxyUsername", null)
                .update();
    }
}
