/*
 * ORMLite DAO contract for the collector agent record in the collectordata table, keyed by the
 * string email, with deprecated helpers to add, read and delete records and to update the password
 * hash and the vnnIP column.
 */
package com.elnoto.db.collectoragent;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface CollectorAgentDao extends Dao<CollectorAgentDto, String>
{
    @Deprecated
    public boolean isCollectorConfigured() throws SQLException;
    @Deprecated
    public void   addCollectorAgent(CollectorAgentDto collectorAgentDto) throws SQLException;
    @Deprecated
    public void   deleteCollectorAgent(CollectorAgentDto collectorAgentDto) throws SQLException;
    @Deprecated
    public CollectorAgentDto getCollectorAgent() throws SQLException;
    @Deprecated
    public CollectorAgentDto getCollectorAgent(String email) throws SQLException;
    @Deprecated
    public void changeCollectorAgentPassword(String email, String newPasswordMd5) throws SQLException;
    @Deprecated
    public void changeVnnIpAddress(String vnnIP) throws SQLException;
}
