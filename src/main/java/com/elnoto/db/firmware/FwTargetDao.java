/*
 * Data access for firmware-upgrade targets keyed by integer id, with per-job lookups of active
 * targets and of competing in-progress jobs.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.Dao;
import com.elnoto.db.firmware.FirmwareUpgradeDto.RATarget;

import java.sql.SQLException;
import java.util.List;

public interface FwTargetDao extends Dao<RATarget, Integer> {

    public List<RATarget> getActiveTargets(Long jobId);
    public Boolean isAnyOtherJobInProgressOnTarget(Long jobId) throws SQLException;
}
