package com.cysalio.startup;

/** Platform-specific work run when the agent starts. */
public interface StartupInit {

	void initialize();

}
