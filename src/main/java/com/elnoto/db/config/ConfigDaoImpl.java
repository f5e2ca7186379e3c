/*
 * Reads and writes single string settings in the config table through ORMLite, keyed by the String
 * key. getValueByKey turns a missing row into ValueNotInDBException, and addOrUpdateKeyValue
 * writes a whole row, so a new key is inserted and an existing key's value is overwritten.
 */
package com.elnoto.db.config;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class ConfigDaoImpl extends BaseDaoImpl<ConfigDto, String> implements ConfigDao {

    /**
     * ORMLite's class-only constructor leaves the DAO without a connection source, so it must be
     * given one and initialized before any query.
     */
    public ConfigDaoImpl() throws SQLException {
        super(ConfigDto.class);
    }

    @Inject
    public ConfigDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ConfigDto.class);
    }

    @Override
    public String getValueByKey(String key) throws SQLException, ValueNotInDBException {
        // A null row means the key is absent; a stored row whose value is null returns null, so
        // callers can tell the two cases apart.
        ConfigDto row = queryForId(key);
        if (row == null) {
            throw new ValueNotInDBException(key);
        }
        return row.getValue();
    }

    @Override
    public void addOrUpdateKeyValue(String key, String value) throws SQLException {
        createOrUpdate(new ConfigDto(key, value));
    }
}
