/*
 * Loads JavaScript into a javax.script engine and calls into it. init evaluates an optional common
 * script and then the main script, and it stores the engine only if both succeed; otherwise it
 * sets isError and errorMessage. Later calls run against the stored engine. updateData converts
 * values to strings or json-simple objects, and it uses the script's JSONtoString for any value
 * that is neither a string nor a number.
 */
package com.zalmerio.cloud.common.utils;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;

public class CloudScriptInfo {

	  protected Logger log = Logger.getLogger(getClass());
	  protected ScriptEngine engine = null;
	  protected boolean isError = false;
	  protected String errorMessage = null;
	  
	  /**
	 * @param script
	 * @param commonScript
	 */
	public void init(String script, String commonScript) {
		  
		  try {
			  // Local engine; the field is set only by update, so a failure before that leaves the
			  // field unchanged.
			  ScriptEngine engine = createScriptEngine();
			  if (engine == null) {
				  isError = true;
				  errorMessage = "No Script Engine for script " + script;
				  log.error("Failed to create Script Engine for script " + script);
				  return;
			  }
			  //common script
			  if ((commonScript != null) && (commonScript.length() > 0)) {
				 // Evaluated before the main script, so its definitions already exist when that
				 // script runs; a null or empty common script is skipped.
				 engine.eval(commonScript);
			  }
			  //script
			  engine.eval(script); 
			  update(engine);
			  
		  } catch (Exception e) {
			  // init only ever sets this flag and never clears it.
			  isError = true;
			  errorMessage = e.getMessage();
			  log.error("Failed to load script " + script, e);
		  } 
	  }

	  /**
	 * @return engine
	 */
	public ScriptEngine createScriptEngine() {
		  ScriptEngineManager factory = new ScriptEngineManager();
		  ScriptEngine engine = factory.getEngineByName("JavaScript");
		  return engine;
	  }

	  /**
	 * @param engine
	 * @throws Exception
	 */
	public void update(ScriptEngine engine) throws Exception {
		  setEngine(engine);
	  }
	  
	/**
	 * @return the engine
	 */
	public ScriptEngine getEngine() {
		return engine;
	}

	/**
	 * @param engine the engine to set
	 */
	public void setEngine(ScriptEngine engine) {
		this.engine = engine;
	}

	/**
	 * @return the isError
	 */
	public boolean isError() {
		return isError;
	}

	/**
	 * @param isError the isError to set
	 */
	public void setError(boolean isError) {
		this.isError = isError;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/*
	 * METHOD SUPPORT FOR JAVASCRIPT ENGINE
	 */
	
	/**
	 * @param name
	 * @return bolean
	 * @throws Exception
	 */
	public synchronized boolean isFuncExists(String name) throws Exception {
		  // True when the engine scope holds any non-null binding of that name, not only a
		  // function.
		  if (engine.get(name) != null) {
			  return true;
		  }
		  return false;
	  }

	/**
	 * @param context
	 * @param name
	 * @return bolean
	 * @throws Exception
	 */
	public synchronized boolean isMethodExists(Object context, String name) throws Exception {
		  Invocable inv = (Invocable)engine;
	      // Calls a script function named isMethodExists; the result is true only when that
	      // function returns a value reading 'function' in any letter case.
	      Object result = inv.invokeFunction("isMethodExists", context, name);
	      if ((result != null) && (result.toString().equalsIgnoreCase("function"))) {
	    	  return true;
	      }
	      return false;
	  }

	/**
	 * @param name
	 * @param args
	 * @return Object
	 * @throws Exception
	 */
	public synchronized Object invokeFunction(String name, Object... args) throws Exception {

		  Object result = null;
		  
		  ScriptEngine engine = getEngine();
		  if ((!isError()) && (engine instanceof Invocable)) {
			  
		      Invocable inv = (Invocable)engine;
		      
		      // A missing function yields null, the same as a function that returns null or a
		      // script that failed to load.
		      if (isFuncExists(name)) {
		    	  result = inv.invokeFunction(name, args);
		      }
		  }	  
		  return result;
	  }

	  /**
	 * @param context
	 * @param name
	 * @param args
	 * @return Object
	 * @throws Exception
	 */
	public synchronized Object invokeMethod(Object context, String name, Object... args) throws Exception {

		  Object result = null;
		  
		  ScriptEngine engine = getEngine();
		  if ((!isError()) && (engine instanceof Invocable)) {
			  
		      Invocable inv = (Invocable)engine;
		      
		      // No existence check here, so a missing method raises the Invocable exception to the
		      // caller instead of returning null.
		      result = inv.invokeMethod(context, name, args);
		  }	  
		  return result;
	  }

	  /**
	 * @param key
	 * @param defaultValue
	 * @return boolean
	 */
	public boolean getParameter(String key, boolean defaultValue){
		  
		  if (engine != null) {
			  
			  Object obj = engine.get(key);
			  
			  // Only a Boolean binding counts; a string such as 'true', or a missing key, gives
			  // the default.
			  if (obj instanceof Boolean) {
				  return ((Boolean)obj).booleanValue();
			  }
		  } 
		  
		  return defaultValue;
	
	  }

     /**
     * @param obj
     * @return
     */
     public Object updateData(Object obj){
		  
		  if (obj instanceof String){
			  String str = (String)obj;
			  
			  //JSON
			  if (str.startsWith("JSON:")) {
				  
				  try {
				      // Strips the five-character prefix. For example, 'JSON:[1,2]' parses to a
				      // JSON array of 1 and 2, while 'JSON:[1' fails to parse and returns '[1'.
				      str = str.substring(5);
				      JSONParser parser = new JSONParser();
				      obj = parser.parse(str);
				      return obj;
				  
				  } catch (Exception e) {
					  return str;
				  }
			  }
			  //SIMPLE
			  if (str.startsWith("SIMPLE:")) {
			      // 'SIMPLE:abc' becomes 'abc'; strings with neither prefix come back unchanged.
			      str = str.substring(7);
			  }
			  return str;
		  }  else if (obj instanceof Number) {
			  //return as is
			  return obj;
		  }
		  
		  try {
			  
			  // Any other object, null included, goes through the script's JSONtoString; a null
			  // result, which also comes back when the function is missing or the script failed to
			  // load, is returned as is.
			  obj = invokeFunction("JSONtoString", obj);
			  if (obj == null) return obj;
			  
			  JSONParser parser = new JSONParser();
			  obj = parser.parse(obj.toString());
	    	  
	      } catch (Exception e) {
	    	  // If parsing fails, obj already holds the JSONtoString result, so that text is
	    	  // returned rather than the input.
	    	  log.error("Failed to final data from obj " + obj, e);
	      }
		  
		  return obj;
	
	  }
	
}
