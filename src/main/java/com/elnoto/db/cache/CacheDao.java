/*
 * ORMLite DAO contract for the cache table of CacheDto rows keyed by a generated integer id,
 * adding queue-style helpers over the base Dao.
 */
package com.elnoto.db.cache;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface CacheDao extends Dao<CacheDto, Integer>
{
    @Deprecated
    public void insertCacheItem(String cacheText) throws SQLException;
    @Deprecated
    public CacheDto getOldestCacheItem() throws SQLException;
    @Deprecated
    public long getCacheCount() throws SQLException;
    @Deprecated
    public void deleteCacheItemById(int id) throws SQLException;
    @Deprecated
    public void deleteOldestCacheItem() throws SQLException;
    @Deprecated
    public void vacuumDatabase() throws SQLException;
    @Deprecated
    public boolean isEmpty() throws SQLException;
    @Deprecated
    public void shrinkToMaxIfNeeded() throws SQLException;
    /**
     * The only method here not marked deprecated; the implementation reports the database file
     * size in bytes.
     */
    public long getSize() throws SQLException;
}
