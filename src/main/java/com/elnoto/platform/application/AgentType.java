package com.elnoto.platform.application;

/** Tells at run time whether this agent is a CA or an RA. */
public abstract class AgentType {

	public abstract boolean _isRA();

	public abstract boolean _isCA();

	/** "CA" or "RA". */
	public abstract String _getAgentName();
}
