package com.zalmerio.logcollection.system;

import java.io.File;

import zalmerio.config.Configuration;

/** The system part of log collection: its directories (collection/conf, collection/data) exist once it is created. */
public class LogCollectionSystemManager
{
	private static LogCollectionSystemManager instance = null;

	public static synchronized LogCollectionSystemManager getInstance()
	{
		if(instance == null) instance = new LogCollectionSystemManager();
		return instance;
	}

	protected LogCollectionSystemManager()
	{
		// Only the parent directory of the configuration file is made; the file itself is left to
		// whoever writes it.
		new File(Configuration.LOG_COLLECTION_CONF_PATH).getParentFile().mkdirs();
		new File(Configuration.LOG_COLLECTION_INFOS_DIR).mkdirs();
	}
}
