/*
 * Linux variant of the startup hook; its initialize does nothing, so startup changes nothing on
 * Linux.
 */
package com.cysalio.startup;

import com.elnoto.platform.os.linux.Linux;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@ApplicationScoped
public class CaStartupInitLinux extends CaStartupInit {

	@Override
	public void initialize() {
	}

}
