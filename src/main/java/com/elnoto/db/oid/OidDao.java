package com.elnoto.db.oid;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for the OID table, keyed by an Integer id.
 */
public interface OidDao extends Dao<OidDto, Integer> {

    void insertOrUpdateOid(OidDto oid) throws SQLException;

    void deleteOid(OidDto oid) throws SQLException;

    /**
     * OID rows ordered by collection name.
     */
    List<OidDto> getOidCollection() throws SQLException;

    List<OidDto> getAllOids() throws SQLException;
}
