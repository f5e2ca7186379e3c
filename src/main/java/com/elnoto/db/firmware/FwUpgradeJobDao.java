package com.elnoto.db.firmware;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for firmware upgrade jobs, keyed by the job's Long id.
 */
public interface FwUpgradeJobDao extends Dao<FirmwareUpgradeDto, Long> {

    /**
     * Stored jobs, oldest job date first.
     */
    List<FirmwareUpgradeDto> getJobsByDate() throws SQLException;
}
