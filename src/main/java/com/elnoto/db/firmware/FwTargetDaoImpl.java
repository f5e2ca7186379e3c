/*
 * Implements firmware target table access on ORMLite as the default application-scoped bean. The
 * injected constructor takes its table config from RATarget. One method uses raw SQL to ask
 * whether another job has an in-progress target at the same IP address as the given job. The other
 * builds a filtered query for the job's targets that are still to be processed.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FirmwareUpgradeDto.RATarget;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class FwTargetDaoImpl extends BaseDaoImpl<RATarget, Integer> implements FwTargetDao {

    public FwTargetDaoImpl() throws SQLException {
        super(RATarget.class);
    }

    @Inject
    public FwTargetDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, RATarget.getDatabaseTableConfig());
    }

    @Override
    public Boolean isAnyOtherJobInProgressOnTarget(Long jobId) throws SQLException {
    	try {
    		// look for a different job on the same IP address whose target is still in progress
    		GenericRawResults<String[]> jobResult = queryRaw("SELECT other.* FROM fwTarget current JOIN fwTarget other ON other.jobId != current.jobId WHERE current.jobId = ? AND other.ipAddress = current.ipAddress AND other.targetStatus = ?", new String[]{jobId.toString(), JobStatus.InProgress.name()});
    		// Any returned row, even one, means a conflicting job exists.
    		if (jobResult.getResults().size() > 0) {
    			return true;
    		}
    	}catch(SQLException ex) {
    		throw ex;
    	}
    	return false;
    }
    
    @Override
    public List<RATarget> getActiveTargets(Long jobId) {
    	try {
    		QueryBuilder<RATarget, Integer> queryBuilder = queryBuilder();
    		// Keeps only this job's rows whose status is NotExist or Pending and whose aborted
    		// flag is false.
    		queryBuilder.where().eq("jobId", jobId)
    							.and().in("targetStatus", new ArrayList<JobStatus>() {{add(JobStatus.NotExist);add(JobStatus.Pending);}})
									  .and().eq("aborted", false);
    		
    		return queryBuilder.query();
    	}catch (SQLException ex) {
    	}
    	// Reached only when the query throws an SQLException, so callers get an empty list instead
    	// of the exception.
    	return new ArrayList<>();
    }
}
