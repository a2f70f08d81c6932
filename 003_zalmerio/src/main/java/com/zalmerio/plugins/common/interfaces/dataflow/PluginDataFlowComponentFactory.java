/*
 * Creates flow components by reflection. initialize parses JSON configuration content for a name
 * and a class name, loads that class through the thread's context class loader, and keeps the
 * configuration details. createDataFlowComponent then instantiates the class and initializes
 * PluginSubpart instances with the same details and service manager. initialize must succeed
 * first, because creation relies on clazz. Any failure during creation yields null rather than an
 * exception.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PluginDataFlowComponentFactory extends AbstractSubpart implements DataFlowComponentFactory{

	protected String name;
	protected String className;
	protected Class<DataFlowComponent> clazz;
	protected ConfigurationDetails confFile;
	
	@Override
	public DataFlowComponent createDataFlowComponent(JSONObject conf) {
		DataFlowComponent dataFlowComponent = null;
		try{
			// If initialize never loaded a class, clazz is null, and the resulting exception is
			// caught so the method returns null.
			dataFlowComponent = clazz.newInstance();
			if (dataFlowComponent instanceof PluginSubpart) {
				((PluginSubpart)dataFlowComponent).initialize(confFile, serviceManager);
			}
		} catch(Throwable t) {
			dataFlowComponent = null;
		}
		
		return dataFlowComponent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager) {
		boolean initialized  = super.initialize(confFile, serviceManager);
		if (!initialized) {
			return false;
		}
		
		this.confFile = confFile;
		// Non-JSON or null content skips parsing but still reports success, leaving name and clazz
		// null.
		if (ConfigurationFileType.JSON.equals(confFile.getType()) && confFile.getContent() != null) {
			JSONParser parser = new JSONParser();
			try{
				JSONObject confJson = (JSONObject)parser.parse(confFile.getContent());
				if (confJson != null) {
					name = (String)confJson.get("name");
					className = (String)confJson.get("class");
					clazz = (Class<DataFlowComponent>) Thread.currentThread().getContextClassLoader().loadClass(className);
				}
			} catch (Throwable t) {
				// Parse errors, a non-object root and class loading failures all land here and
				// fail initialization.
				log.error("Could not parse plugin configuration json", t);
				return false;
			}
				
		}
		return initialized;
	}
	
	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean connect() {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
		return null;
	}

	@Override
	public boolean verifyConnection(ConfigurationDetails confFile) {
		return false;
	}

}
