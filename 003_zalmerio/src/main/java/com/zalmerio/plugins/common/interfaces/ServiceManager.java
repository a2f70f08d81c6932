package com.zalmerio.plugins.common.interfaces;

import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

public interface ServiceManager {

	ZalmeRioLogger getLogger(Class clazz);

	ZalmeRioHttpService getZalmerioHttpSerivce();

	ZalmeRioEncryptionService getZalmeRioEncryptionService();

}
