/*
 * Abstract startup hook whose OS-specific subclasses each supply initialize.
 */
package com.cysalio.startup;

public abstract class CaStartupInit implements StartupInit {

	@Override
	abstract public void initialize();

}
