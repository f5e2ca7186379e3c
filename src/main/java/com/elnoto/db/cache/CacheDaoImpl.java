/*
 * Implements the cache DAO on ORMLite's BaseDaoImpl against SQLite, treating rows as a queue
 * ordered by generated id. shrinkToMaxIfNeeded drives the other helpers: it repeatedly drops the
 * oldest row and vacuums until the file size reported by getSize falls within the limit.
 */
package com.elnoto.db.cache;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class CacheDaoImpl extends BaseDaoImpl<CacheDto, Integer> implements CacheDao
{
    /**
     * Without a ConnectionSource, ORMLite needs one set and initialize called before this DAO can
     * run queries.
     */
    public CacheDaoImpl() throws SQLException
    {
        super(CacheDto.class);
    }

    @Inject
    public CacheDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, CacheDto.class);
    }

    @Deprecated
    @Override
    public void insertCacheItem(String cacheText) throws SQLException
    {
        this.create(new CacheDto(cacheText));
    }

    @Deprecated
    @Override
    public CacheDto getOldestCacheItem() throws SQLException
    {
        // Lowest generated id first, so the oldest row is the earliest inserted; null when the
        // table is empty.
        return queryBuilder().orderBy("id", true).queryForFirst();
    }

    @Deprecated
    @Override
    public long getCacheCount() throws SQLException
    {
        return countOf();
    }

    @Override
    @Deprecated
    public void deleteCacheItemById(int id) throws SQLException
    {
        deleteById(id);
    }

    @Deprecated
    @Override
    public void deleteOldestCacheItem() throws SQLException
    {
        CacheDto oldestCacheItem = getOldestCacheItem();
        delete(oldestCacheItem);
    }

    @Deprecated
    @Override
    public void vacuumDatabase() throws SQLException
    {
        executeRawNoArgs("VACUUM");
    }

    @Deprecated
    @Override
    public boolean isEmpty() throws SQLException
    {
        return countOf() == 0;
    }

    @Deprecated
    @Override
    public void shrinkToMaxIfNeeded() throws SQLException
    {
        // sqlite by default does not auto shrink, and eventually it can swell to 100's of MB
        // Check the size and if larger than 100mb, delete the oldest item, and then
        // cause sqlite to shrink
        long MAX_CACHE_SIZE = 100*1024*1024;
        long size = getSize();
        // Deleting alone leaves free pages in the file, so each pass vacuums before measuring
        // again; the limit is 104,857,600 bytes, and a file of exactly that size is left as it is.
        while (size > MAX_CACHE_SIZE)
        {
            deleteOldestCacheItem();
            vacuumDatabase();
            size = getSize();
        }
    }

    @Override
    public long getSize() throws SQLException
    {
        // For example, 25,600 pages of 4,096 bytes give 104,857,600 bytes.
        long pageCount = queryRawValue("PRAGMA page_count");
        long pageSize = queryRawValue("PRAGMA page_size");
        long size = pageCount * pageSize;
        return size;
    }
}
