/*
 * Forwards system info reads, saves and deletes to a SystemInfoDao that is fetched lazily from
 * BeanHolder and cached in the instance. Each DAO failure is logged and rethrown as a
 * SystemInfoException, with one exception in the save path. An SQLException whose message contains
 * the constraint violation text is only logged, so the save returns normally.
 */
package com.cysalio.service.system_info;

import com.cysalio.exception.SystemInfoException;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.platform.BeanHolder;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoServiceImpl implements SystemInfoService {
	private static final Logger logger = LoggerFactory.getLogger(SystemInfoServiceImpl.class);
	private SystemInfoDao systemInfoDao;
	
	@Override
	public List<SystemInfoDto> getSystemInfoCollection() throws SystemInfoException {
		try {
			return getSystemInfoDao().getSystemInfoCollection();
		} catch (SQLException ex) {
			logger.error("SQL exception occured during getting system info from database", ex);
			throw new SystemInfoException("SQL exception occured during getting system info from database", ex);
		} catch (ClassNotFoundException ex) {
			logger.error("Class not found exception occured during during getting system info from database", ex);
			throw new SystemInfoException("Class not found exception occured during during getting system info from database", ex);
		}
	}

	@Override
	public void addUpdateSytemInfo(SystemInfoDto systemInfoDto) throws SystemInfoException {
		try {
			// A null id marks a record not yet stored, so it is inserted, while any id sends it to
			// update. For example, a DTO with id null goes to insertSystemInfo and one with id 7
			// goes to updateSystemInfo.
			if (systemInfoDto.getId() == null) {
				getSystemInfoDao().insertSystemInfo(systemInfoDto);
			} else {
				getSystemInfoDao().updateSystemInfo(systemInfoDto);
			}
		} catch (SQLException ex) {
			// Matching is by message substring. A constraint failure reaches the caller as a
			// silent no-op, and only the error log shows that nothing was written.
			if (!ex.getMessage().contains("Abort due to constraint violation")) {
				logger.error("SQL exception occured during adding/updating system info in database", ex);
				throw new SystemInfoException("SQL exception occured during adding/updating system info in database", ex);
			} else {
				logger.error("SQL constraing exception occured during adding/updating system info in database", ex);
			}
		} catch (ClassNotFoundException ex) {
			logger.error("Class not found exception occured during during  adding/updating system info in database", ex);
			throw new SystemInfoException("Class not found exception occured during during adding/updating system info in database", ex);
		}
	}

	@Override
	public void deleteSystemInfo(SystemInfoDto systemInfoDto) throws SystemInfoException {
		try {
			getSystemInfoDao().deleteSystemInfo(systemInfoDto);
		} catch (SQLException ex) {
			logger.error("SQL exception occured during removing system info from database", ex);
			throw new SystemInfoException("SQL exception occured during removing system info from database", ex);
		} catch (ClassNotFoundException ex) {
			logger.error("Class not found exception occured during during removing system info from database", ex);
			throw new SystemInfoException("Class not found exception occured during during removing system info from database", ex);
		}
	}

	/**
	 * Resolves the DAO on the first call and reuses it afterwards; lookup exceptions propagate to
	 * the wrapping catch blocks above.
	 */
	public SystemInfoDao getSystemInfoDao() throws ClassNotFoundException, SQLException {
		if (systemInfoDao == null) {
			systemInfoDao = BeanHolder.getBean(SystemInfoDao.class);			
		}
		return systemInfoDao;
	}
}
