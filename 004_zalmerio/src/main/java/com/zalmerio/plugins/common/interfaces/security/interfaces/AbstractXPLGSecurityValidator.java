/*
 * Validator base that adds nothing to initialization and inherits the initialized flag and error
 * handling of the security base.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public abstract class AbstractXPLGSecurityValidator extends AbstractXPLGSecurity implements XPLGValidator {

	@Override
	public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager)
	{
		boolean result = super.initialize(confFile, serviceManager);


		return result;
	}






}
