/*
 * Implements the collector agent operations on top of a CollectorAgentDao that is fetched lazily
 * from BeanHolder on first use. A password is checked by hashing the input with
 * StringUtil.calculateMd5WithSalt, using the agent's stored create date as the salt. A password
 * change uses the same salt, so lookups keep matching after the change. Each DAO SQLException or
 * ClassNotFoundException is logged and rethrown wrapped in a CollectorAgentException.
 */
package com.cysalio.service.collector_agent;

import com.cysalio.exception.CollectorAgentException;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.libraries.utils.StringUtil;
import com.elnoto.platform.BeanHolder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectorAgentServiceImpl implements CollectorAgentService {
	private static final Logger logger = LoggerFactory.getLogger(CollectorAgentServiceImpl.class);
	/**
	 * Null until getAgentDao first runs, so all access goes through that getter.
	 */
	private CollectorAgentDao agentDao;
	
	@Override
	public void addCollectorAgent(CollectorAgentDto collectorAgentDto) throws CollectorAgentException {
		// Validation runs before any DAO access, so a DTO without a site id is rejected without
		// touching the database.
		validateCollectorAgent(collectorAgentDto);
		try {
			getAgentDao().addCollectorAgent(collectorAgentDto);
		} catch (SQLException ex) {
			logger.error("SQL exception occured during adding new collector agent to database", ex);
			throw new CollectorAgentException("SQL exception occured during adding new collector agent to database", ex);
		} catch (ClassNotFoundException ex) {
			logger.error("Class not found exception occured during adding new collector agent to database", ex);
			throw new CollectorAgentException("Class not found exception occured during adding new collector agent to database", ex);
		}		
	}
	
	@Override
	public CollectorAgentDto getCollectorAgent(String email, String inputPassword) throws CollectorAgentException {
		try {
			// An unknown email and a wrong password both yield null, so callers cannot tell the
			// two cases apart.
			CollectorAgentDto collectorAgentDto = getAgentDao().getCollectorAgent(email);
			if (null == collectorAgentDto) {
				return null;
			}
			String storedPasswordMd5 = collectorAgentDto.getInputPasswordMd5();
			String serverCreateTime = collectorAgentDto.getCreateDate();
			// The create date read from the stored row is the salt, so hashing the input with it
			// reproduces the stored hash only for the right password.
			String inputPasswordMd5 = StringUtil.calculateMd5WithSalt(inputPassword, serverCreateTime);
			byte[] storedBytes = storedPasswordMd5.getBytes(StandardCharsets.UTF_8);
			// MessageDigest.isEqual compares the UTF-8 bytes of both hashes in time that does not
			// depend on where they first differ; a null hash from the util counts as a mismatch.
			if (inputPasswordMd5 != null
					&& MessageDigest.isEqual(storedBytes, inputPasswordMd5.getBytes(StandardCharsets.UTF_8))) {
				return collectorAgentDto;
			} else {
				return null;
			}
		} catch (SQLException ex) {
			logger.error("SQL exception occured during checking collector agent existense in the database", ex);
			throw new CollectorAgentException("SQL exception occured during checking collector agent existense in the database", ex);
		} catch (ClassNotFoundException ex) {
			logger.error("Class not found exception occured during checking collector agent existense in the database", ex);
			throw new CollectorAgentException("Class not found exception occured during checking collector agent existense in the database", ex);
		}
	}
	
	@Override
	public void replaceCollectorAgent(CollectorAgentDto oldCollectorAgentDto, 
			CollectorAgentDto newCollectorAgentDto) throws CollectorAgentException{
		// The delete and the add are separate DAO calls, so if the add fails after a successful
		// delete, the old row is gone and the new one is not stored.
		try {
			// delete first: the new row may keep the old email (the id)
			getAgentDao().deleteCollectorAgent(oldCollectorAgentDto);
			getAgentDao().addCollectorAgent(newCollectorAgentDto);
		} catch (SQLException ex) {
			logger.error("SQL exception occured during replacing collector agent existense in the database", ex);
			throw new CollectorAgentException("SQL exception occured during replacing collector agent existense in the database", ex);
		} catch (ClassNotFoundException ex) {
			logger.error("Class not found exception occured during replacing collector agent existense in the database", ex);
			throw new CollectorAgentException("Class not found exception occured during replacing collector agent existense in the database", ex);
		}
		
	}

	@Override
	public void changeCollectorAgentPassword(String email, String newPassword) throws CollectorAgentException {
		try {
			CollectorAgentDto collectorAgentDto = getAgentDao().getCollectorAgent(email);
			// A missing agent is reported as an exception here, unlike in getCollectorAgent, which
			// returns null. This exception is not one of the caught types, so it passes straight
			// out.
			if (collectorAgentDto == null) {
				throw new CollectorAgentException("There is no collector agent with email = " + email);
			}
			String newPasswordMd5 = 
					StringUtil.calculateMd5WithSalt(newPassword, collectorAgentDto.getCreateDate());
			getAgentDao().changeCollectorAgentPassword(email, newPasswordMd5);
		} catch (SQLException ex) {
			logger.error("SQL exception occured during changing collector agent password", ex);
			throw new CollectorAgentException("SQL exception occured during changing collector agent password", ex);
		} catch (ClassNotFoundException ex) {
			logger.error("Class not found exception occured during changing collector agent password", ex);
			throw new CollectorAgentException("Class not found exception occured during changing collector agent password", ex);
		}
	}
	
	/**
	 * Resolves the DAO bean on the first call and caches it in the instance; the lookup's checked
	 * exceptions are left for the public methods to wrap.
	 */
	public CollectorAgentDao getAgentDao() throws ClassNotFoundException, SQLException {
		if (agentDao == null) {
			agentDao = BeanHolder.getBean(CollectorAgentDao.class);			
		}
		return agentDao;
	}
	
	/**
	 * Only a null site id is rejected; no other DTO field is checked.
	 */
	private void validateCollectorAgent(CollectorAgentDto collectorAgentDto) throws CollectorAgentException {
		if (collectorAgentDto.getSiteId() == null) {
			logger.error("Empty siteID");
			throw new CollectorAgentException("Empty siteID");
		}
	}
}
