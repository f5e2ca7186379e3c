package com.elnoto.db.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cache", daoClass = CacheDaoImpl.class)
public class CacheDto
{
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String cacheItem;

    public CacheDto()
    {
        // empty constructor needed for sqlite
    }

    public CacheDto(String cacheItem)
    {
        this.cacheItem = cacheItem;
    }

    /**
     * @return the id
     */
    public Integer getId()
    {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * @return the cachedData
     */
    public String getCacheItem()
    {
        return cacheItem;
    }

    /**
     * @param cachedData the cachedData to set
     */
    public void setCacheItem(String cachedData)
    {
        this.cacheItem = cachedData;
    }

}
