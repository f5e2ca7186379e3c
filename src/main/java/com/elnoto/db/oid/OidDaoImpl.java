/*
 * ORMLite DAO for OID rows keyed by their generated Integer id. It adds named wrappers for upsert
 * and delete, a read ordered by collection name, and an unordered read of all rows.
 */
package com.elnoto.db.oid;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class OidDaoImpl extends BaseDaoImpl<OidDto, Integer> implements OidDao {

    public OidDaoImpl() throws SQLException {
        super(OidDto.class);
    }

    @Inject
    public OidDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, OidDto.class);
    }

    @Override
    public void insertOrUpdateOid(OidDto oid) throws SQLException {
        // A null or unknown id inserts a new row; a stored id updates that row.
        createOrUpdate(oid);
    }

    @Override
    public void deleteOid(OidDto oid) throws SQLException {
        // ORMLite deletes by the object's id, so the other fields need not match the stored row;
        // an id with no row deletes nothing.
        delete(oid);
    }

    @Override
    public List<OidDto> getOidCollection() throws SQLException {
        // Ascending order on the oid_Collection column keeps each collection's rows together; rows
        // within one collection have no set order.
        return queryBuilder().orderBy("oid_Collection", true).query();
    }

    @Override
    public List<OidDto> getAllOids() throws SQLException {
        return queryForAll();
    }
}
