/*
 * One key/value row of the config table, with the key as primary key so each key holds at most one
 * value; ConfigDaoImpl builds rows with the two-argument constructor and reads them back with
 * getValue.
 */
package com.elnoto.db.config;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "config", daoClass = ConfigDaoImpl.class)
public class ConfigDto {

    @DatabaseField(id = true, columnName = "key")
    private String key;

    @DatabaseField(columnName = "value")
    private String value;

    public ConfigDto() {
        // empty constructor needed for sqlite
    }

    public ConfigDto(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
