/*
 * Single access point to shared services: loggers, HTTP, encryption, system information and system
 * utilities.
 */
package com.zalmerio.plugins.common.interfaces;

import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;
import com.zalmerio.plugins.common.interfaces.services.system.SysInfoService;
import com.zalmerio.plugins.common.interfaces.services.system.SysUtilService;

public interface ServiceManager {

	/**
	 * AbstractSubpart passes its runtime class here, so each subpart gets a logger for its
	 * concrete type.
	 */
	ZalmeRioLogger getLogger(Class clazz);

	ZalmeRioHttpService getZalmerioHttpSerivce();

	ZalmeRioEncryptionService getZalmeRioEncryptionService();

	SysInfoService getSystemInfoService();

	SysUtilService getSystemUtilService();

}
