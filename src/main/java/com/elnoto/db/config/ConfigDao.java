package com.elnoto.db.config;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * DAO for the key/value config table, keyed by the String key.
 */
public interface ConfigDao extends Dao<ConfigDto, String> {

    String getValueByKey(String key) throws SQLException, ValueNotInDBException;

    void addOrUpdateKeyValue(String key, String value) throws SQLException;

    /**
     * The key has no row in the config table.
     */
    class ValueNotInDBException extends Exception {
        public ValueNotInDBException(String key) {
            super("No config value for key " + key);
        }
    }
}
