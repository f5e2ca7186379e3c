/*
 * Declares the operations on stored collector agents: adding one, looking one up by email with a
 * password check, swapping one record for another, and setting a new password for an email.
 * Failures surface as CollectorAgentException.
 */
package com.cysalio.service.collector_agent;

import com.cysalio.exception.CollectorAgentException;
import com.elnoto.db.collectoragent.CollectorAgentDto;

public interface CollectorAgentService {
	void addCollectorAgent(CollectorAgentDto collectorAgentDto) throws CollectorAgentException;
	CollectorAgentDto getCollectorAgent(String email, String inputPassword) throws CollectorAgentException;
	void replaceCollectorAgent(CollectorAgentDto oldCollectorAgentDto,                                                                      
			CollectorAgentDto newCollectorAgentDto) throws CollectorAgentException;
	void changeCollectorAgentPassword(String email, String newPassword) throws CollectorAgentException;

}
