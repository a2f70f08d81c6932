/*
 * Keeps one shared list of the ids of the LogCollectionPolicy elements read from the log
 * collection configuration file. init rebuilds the list and getPolicyIds hands out copies, and
 * both hold the instance lock.
 */
package com.zalmerio.logcollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

/**
 * The log collection engine: init reads the collection policies of collection/conf/general/LogCollection.xml
 * (LogCollectionPolicy elements, by id).
 */
public class LogCollectionManager
{
	private static Logger log = Logger.getLogger(LogCollectionManager.class);
	private static LogCollectionManager instance = null;
	protected final List<String> policyIds = new ArrayList<>();

	public static synchronized LogCollectionManager getInstance()
	{
		if(instance == null) instance = new LogCollectionManager();
		return instance;
	}

	public synchronized void init()
	{
		// Cleared first so a repeated init does not add duplicate ids, and a missing file leaves
		// the list empty.
		policyIds.clear();
		File f = new File(Configuration.LOG_COLLECTION_CONF_PATH);
		if(!f.isFile()) return;
		try
		{
			for(Element e : XMLUtil.getElementsByTagName(XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement(), "LogCollectionPolicy"))
				policyIds.add(e.getAttribute("id"));
			log.info("log collection policies: " + policyIds);
		}
		catch(Exception e)
		{
			log.error("Failed to read " + f, e);
		}
	}

	public synchronized List<String> getPolicyIds()
	{
		// Returns a copy, so callers can change the list without touching the manager's state.
		return new ArrayList<>(policyIds);
	}
}
