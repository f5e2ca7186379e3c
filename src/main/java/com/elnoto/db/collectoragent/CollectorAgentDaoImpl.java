/*
 * Implements the collector agent DAO on ORMLite's BaseDaoImpl over the collectordata table, whose
 * primary key is the email. Writes go through a raw SQLite replace statement or update builders;
 * reads use ORMLite's count, first-row and by-id queries.
 */
package com.elnoto.db.collectoragent;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class CollectorAgentDaoImpl extends BaseDaoImpl<CollectorAgentDto, String> implements CollectorAgentDao
{
    /**
     * ORMLite needs a ConnectionSource set and initialize called before this instance can query.
     */
    public CollectorAgentDaoImpl() throws SQLException
    {
        super(CollectorAgentDto.class);
    }

    @Inject
    public CollectorAgentDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, CollectorAgentDto.class);
    }

    @Deprecated
    @Override
    public boolean isCollectorConfigured() throws SQLException
    {
        // Any row at all counts as configured.
        return countOf() > 0;
    }

    @Deprecated
    @Override
    public void addCollectorAgent(CollectorAgentDto collectorAgentDto) throws SQLException
    {
        // In SQLite, replace into deletes any row with the same inputEmail key and inserts the new
        // one, so this both adds and overwrites.
        String ADD_COLLECTOR_AGENT_QUERY =
                "replace into 'collectordata' "
                + "('inputEmail', "
                + "'inputPasswordMd5', "
                + "'siteKey', "
                + "'siteAdminName', "
                + "'siteId', "
                + "'siteEmail', "
                + "'mailingAddress', "
                + "'siteAddress',"
                + "'sitePhoneNumber', "
                + "'siteVms', "
                + "'otherInfo', "
                + "'macAddress',"
                + "'networkAddressMask', "
                + "'createDate', "
                + "'companyName', "
                + "'vnnIP') "
                + "values "
                + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Values bind to the placeholders by position, so they must stay in the order of the
        // sixteen columns above; the hash and createDate are written as the object holds them.
        String args[] = {
                collectorAgentDto.getInputEmail(),
                collectorAgentDto.getInputPasswordMd5(),
                collectorAgentDto.getSiteKey(),
                collectorAgentDto.getSiteAdminName(),
                collectorAgentDto.getSiteId(),
                collectorAgentDto.getSiteEmail(),
                collectorAgentDto.getMailingAddress(),
                collectorAgentDto.getSiteAddress(),
                collectorAgentDto.getSitePhoneNumber(),
                collectorAgentDto.getSiteVms(),
                collectorAgentDto.getOtherInfo(),
                collectorAgentDto.getMacAddress(),
                collectorAgentDto.getNetworkAddressMask(),
                collectorAgentDto.getCreateDate(),
                collectorAgentDto.getCompanyName(),
                collectorAgentDto.getVnnIp()
        };

        executeRaw(ADD_COLLECTOR_AGENT_QUERY, args);
    }

    @Deprecated
    @Override
    public void deleteCollectorAgent(CollectorAgentDto collectorAgentDto) throws SQLException
    {
        // Deletes by the object's id field, the inputEmail.
        delete(collectorAgentDto);
    }

    @Deprecated
    @Override
    public CollectorAgentDto getCollectorAgent() throws SQLException
    {
        // No ordering is applied, so with several rows the one returned is up to SQLite; null when
        // the table is empty.
        return queryBuilder().queryForFirst();
    }

    @Deprecated
    @Override
    public CollectorAgentDto getCollectorAgent(String email) throws SQLException
    {
        // The email is the id column, so this is a primary-key lookup that returns null when not
        // found.
        return queryForId(email);
    }

    @Deprecated
    @Override
    public void changeCollectorAgentPassword(String email, String newPasswordMd5) throws SQLException
    {
        // UPDATE table SET column_name = value1 [, column_name = value2 ...] [WHERE condition];
        UpdateBuilder<CollectorAgentDto, String> update = updateBuilder();
        // SelectArg binds the email as a statement parameter instead of writing it into the SQL;
        // only rows with that email get the new hash, stored as passed with no salting.
        update.updateColumnValue("inputPasswordMd5", newPasswordMd5)
            .where().eq("inputEmail", new SelectArg(email));
        update.update();
    }

    @Deprecated
    @Override
    public void changeVnnIpAddress(String vnnIP) throws SQLException {
        // No where clause, so every row in the table receives the new vnnIP.
        updateBuilder().updateColumnValue("vnnIP", vnnIP).update();
    }
}
