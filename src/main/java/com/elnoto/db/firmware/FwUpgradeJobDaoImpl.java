/*
 * ORMLite DAO for firmware upgrade job rows keyed by the job's Long id, adding a read of every job
 * ordered by date.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class FwUpgradeJobDaoImpl extends BaseDaoImpl<FirmwareUpgradeDto, Long> implements FwUpgradeJobDao {

    public FwUpgradeJobDaoImpl() throws SQLException {
        super(FirmwareUpgradeDto.class);
    }

    @Inject
    public FwUpgradeJobDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FirmwareUpgradeDto.class);
    }

    @Override
    public List<FirmwareUpgradeDto> getJobsByDate() throws SQLException {
        // "jobDate" is the column name ORMLite derives from the jobDate field, so the two must
        // match. Ascending order puts the earliest job first.
        return queryBuilder().orderBy("jobDate", true).query();
    }
}
