/*
 * Declares reading all system info records, saving one as an insert or an update, and deleting
 * one, with failures reported as SystemInfoException.
 */
package com.cysalio.service.system_info;

import com.cysalio.exception.SystemInfoException;
import com.elnoto.db.systeminfo.SystemInfoDto;

import java.util.List;

public interface SystemInfoService {
	List<SystemInfoDto> getSystemInfoCollection() throws SystemInfoException;
	void addUpdateSytemInfo(SystemInfoDto systemInfoDto) throws SystemInfoException;
	void deleteSystemInfo(SystemInfoDto systemInfoDto) throws SystemInfoException;
	

}
