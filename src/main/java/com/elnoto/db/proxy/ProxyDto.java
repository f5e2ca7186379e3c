/*
 * Holds the proxy URL, port, user name and encrypted password in a table keyed by a fixed string,
 * so every instance built here has the same primary key.
 */
package com.elnoto.db.proxy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The one proxy settings row; its id is always PROXY_ID.
 */
@DatabaseTable(tableName = "proxy", daoClass = ProxyDaoImpl.class)
public class ProxyDto {

    /**
     * Because both constructors use this id, a second create with it violates the primary key,
     * while createOrUpdate replaces the existing row.
     */
    public static final String PROXY_ID = "proxy";

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String proxyUrl;

    @DatabaseField
    private Integer proxyPort;

    @DatabaseField
    private String proxyUsername;

    @DatabaseField
    private String proxyEncrPassword;

    /**
     * ORMLite calls this when reading a row and then fills the fields from the columns. Presetting
     * the id means a fresh instance already targets the single row.
     */
    public ProxyDto() {
        this.id = PROXY_ID;
    }

    public ProxyDto(String proxyUrl, Integer proxyPort, String proxyUsername, String proxyEncrPassword) {
        this.id = PROXY_ID;
        this.proxyUrl = proxyUrl;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyEncrPassword = proxyEncrPassword;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyEncrPassword() {
        return proxyEncrPassword;
    }
}
