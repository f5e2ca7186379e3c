package com.elnoto.platform.application;

/**
 * Implementation that determines at run time if this agent is a CA, or RA.
 * 
 * The returned value of all the String and boolean methods in this class will 
 * be an indication of the "Type" of what type of *Agent is currently running >> CA or RA
 * @see AgentType
 */
public class AgentTypeImpl extends AgentType{

	/**
	 * This build is fixed as a CA: _isCA is true, _isRA is false and the name is "CA". The three
	 * must stay consistent.
	 */
	@Override
	public boolean _isRA() {
		return false;
	}

	@Override
	public boolean _isCA() {
		return true;
	}

	@Override
	public String _getAgentName() {
		return "CA";
	}
	
	
}
