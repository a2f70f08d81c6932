/*
 * Builds the PluginInfo for one plugin directory. build passes the configured path to loadPlugins,
 * which reads the optional metadata.json and gathers jar URLs from the metadata, the lib subfolder
 * and top-level jars. loadPlugin then creates a class loader and finds candidate classes by
 * scanning the plugin jar and by an explicit class name. buildPlugin instantiates each
 * PluginId-annotated class, attaches metadata, resource loader and secure field names, and stores
 * the result under its PluginKey. Failures are logged, and that plugin is left out of the map.
 */
package zalmerio.eye.plugin.loader.file;

import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.Plugin;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginMetadata;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.XplgPluginClassLoader;
import zalmerio.eye.plugin.XplgPluginClassLoaderParentLast;
import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.AbstractPluginsBuilder;
import zalmerio.eye.plugin.loader.DefaultXplgPluginResourceLoader;
import zalmerio.eye.plugin.loader.PluginsLoaderUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DirectorySinglePluginBuilder  extends AbstractPluginsBuilder{
	
	protected static final Logger log = Logger.getLogger (DirectorySinglePluginBuilder.class);
	private static final String LIB_TAG = "lib";
	private static final String CLASS_SUFFIX = ".class";
	private static final String JAR_SUFFIX = ".jar";
	private static final String ATT_CLASS_NAME ="className";
	/**
	 * Properties file in the plugin directory whose className entry names the plugin class.
	 */
	private static final String RESOURCE_CLASS_FILE = "/resources.txt";
	private static final String METADATA_FILE_NAME = "/metadata.json";
	public static final String CLASS_LOADER_JSON_KEY = "classLoader";
	public static final String PLUGIN_CLASS_KEY = "pluginClass";
	public static final String PLUGIN_JAR_KEY = "pluginJar";
	public static final String PLUGIN_DEPENDENCY_JARS_KEY = "dependencyJars";
	
	
	/**
	 * Appended to the plugin directory to form the template configuration path.
	 */
	private static final String DEFAULT_CONF_DIR = "/templates";
	protected String path = null;
	
	/**
	 * Substrings of top-level jar names to skip; null skips none.
	 */
	protected Set<String> pluginsToIgnore = null;
	
	
	/**
	 * Class-loader constructors keyed by the name a metadata file may give under "classLoader".
	 */
	private static Map<String,Constructor<?>> classloaderTypes= new HashMap<>();

	static {
		// If this lookup fails, the error is only logged and the map stays empty, so every plugin
		// uses the default loader.
		try {
			Constructor<?> declaredConstructor = getConstructor(DirectorySinglePluginBuilder.class.getClassLoader(), XplgPluginClassLoaderParentLast.class.getName());
			classloaderTypes.put("parentLast", declaredConstructor);

		} catch (Throwable t) {
			log.error("Could not load constructor", t);
		}
	}
	
	 private static Constructor<?> getConstructor(ClassLoader classLoader, String name) 
		        throws ClassNotFoundException, NoSuchMethodException {
		    	
		        Class<?> clazz = classLoader.loadClass(name);
		        Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(URL[].class, ClassLoader.class);
		        return declaredConstructor;
		    }

	public DirectorySinglePluginBuilder withPath (String path) {
		this.path=path;
		return this;
	}
	
	
	public DirectorySinglePluginBuilder withPluginsToIgnore (Set<String> pluginsToIgnore) {
		this.pluginsToIgnore = pluginsToIgnore;
		return this;
	}
	
	public static DirectorySinglePluginBuilder newBuilder() {
		return new DirectorySinglePluginBuilder();
	}
	
	/**
	 * Each call returns a new map holding only plugins found under the configured path; a missing
	 * directory gives an empty map.
	 */
	@Override
	public Map<PluginKey, PluginInfo> build() {
		
		Map<PluginKey, PluginInfo> result = new HashMap<PluginKey, PluginInfo> ();
		
		loadPlugins(result,path);
		
		return result;
	}
	
	/**
	 * An unreadable metadata.json aborts this plugin. Without a metadata file, only the directory
	 * scan supplies jars.
	 */
	private void loadPlugins (Map<PluginKey, PluginInfo> result, String pluginLocation) {
		String pluginJarPath = null;

		List<URL> urls = new ArrayList<>();
		
		File pluginDir = new File(pluginLocation);
		
		
		if(pluginDir.exists()) {
			try {
				File pathToMetaDataJson = new File(pluginLocation + METADATA_FILE_NAME);
				
				JSONObject metadataJson = null;
				if (pathToMetaDataJson.exists()) {
					try {
						JSONParser parser = new JSONParser();
						metadataJson = (JSONObject)parser.parse( new InputStreamReader(new FileInputStream(pathToMetaDataJson)));
					}
					catch (Exception e) {
						log.error("Failed to parse metadata json for file " + pathToMetaDataJson);
						return;
					}
				}
				
				

				// Stays empty unless a plugin jar is found below; loadPlugin scans that jar only
				// when it is non-empty.
				pluginJarPath = "";
				if (metadataJson != null) {
					
					// Dependency jars are added whether or not the file exists, after each path
					// goes through ZalmerioUtil.replaceWithEnvVariables.
					Object pluginJarsObj = metadataJson.get(PLUGIN_DEPENDENCY_JARS_KEY);
					if (pluginJarsObj instanceof JSONArray) {
						JSONArray jsonArray =(JSONArray) pluginJarsObj;
						int size = jsonArray.size();
						
						for (int i = 0; i<size; i++) {
							String path = (String)jsonArray.get(i);
							path =  ZalmerioUtil.replaceWithEnvVariables(path);
							File f = new File (path);
							urls.add(f.toURI().toURL());
						}
						
					}
					
					
					pluginJarsObj = metadataJson.get(PLUGIN_JAR_KEY);
					if (pluginJarsObj instanceof JSONArray) {
						JSONArray jsonArray =(JSONArray) pluginJarsObj;
						int size = jsonArray.size();
						
						// Only existing entries are added. When several exist, the last one
						// becomes the jar to scan.
						for (int i = 0; i<size; i++) {
							String path = (String)jsonArray.get(i);
							path =  ZalmerioUtil.replaceWithEnvVariables(path);
							File f = new File (path);
							if (f.exists()) {
								urls.add(f.toURI().toURL());
								pluginJarPath = path;
							}
						}
						
					}
					
				}
				
				// Only jars directly inside lib are added, not nested folders. listFiles order is
				// unspecified, so when several top-level jars qualify, which one gets scanned is
				// not fixed, though all go on the class path.
				for (File pluginDirFile_ : pluginDir.listFiles()) {
					
					String fileName = pluginDirFile_.getName();
					
					if (pluginDirFile_.isDirectory() && fileName.equals(LIB_TAG)) {
						
						for (File libJar : pluginDirFile_.listFiles()) {
							if (libJar.getName().endsWith(JAR_SUFFIX)) {
								urls.add(libJar.toURI().toURL());
							}
						}
						
					} else if (fileName.endsWith(JAR_SUFFIX) && (pluginsToIgnore == null || !pluginsToIgnore.stream().anyMatch(oldPluginJarNameToIgnore -> fileName.contains(oldPluginJarNameToIgnore)))) {
						// Reached only for jars whose name contains none of the ignore entries; an
						// entry "old" excludes "old-plugin-1.2.jar". A top-level jar replaces any
						// path chosen from pluginJar.
						pluginJarPath = pluginDirFile_.getPath();
						urls.add(pluginDirFile_.toURI().toURL());
					}
				}
					
					
				
				// URL order is dependency jars, then pluginJar entries, then directory files.
				loadPlugin(result, pluginJarPath,  urls.toArray(new URL[0]), pluginDir.getPath(),metadataJson);
				
				urls.clear();
			} catch (Throwable t) {
				log.error("Unable to create URL instance from jar file path", t);
				return;
			}
		
		}
		
	}
	


	private void loadPlugin(Map<PluginKey, PluginInfo> result, String pluginJarPath, URL[] pluginJars, String dirPath, JSONObject metadataJson) {
		if (log.isInfoEnabled()) {
			log.info("Plugin loading ["+pluginJarPath+", " + dirPath + "]");
		}
		
		
		ZipInputStream zip  = null;
		PluginId pluginId = null;
		JSONParser parser = new JSONParser();
		
		// Starting choice for an explicit class; null when resources.txt or its className entry is
		// absent.
		String classToLoad = loadClassNameFromResourceFile(dirPath + RESOURCE_CLASS_FILE);
		
		
		
		try {
			
			XplgPluginClassLoader loader = null;
			String pathToMetaDataJson = dirPath + METADATA_FILE_NAME;
			if (metadataJson != null) {
				Object classLoaderObj = metadataJson.get(CLASS_LOADER_JSON_KEY);
				// A missing classLoader key becomes the string "null" through String.valueOf and
				// matches no registered name, so the default loader is used. The parent is always
				// the system class loader.
				loader = createClassloaderForName(String.valueOf(classLoaderObj), pluginJars, ClassLoader.getSystemClassLoader());
				
				
				// A non-empty pluginClass in metadata overrides the resources.txt class name.
				String pluginClassObj = (String)metadataJson.get(PLUGIN_CLASS_KEY);
				if (StringUtil.isNotEmpty(pluginClassObj)) {
					classToLoad = pluginClassObj;
				}
			}
			
			if (loader == null) {
				loader = getDefaultXplgPluginClassLoader(pluginJars, ClassLoader.getSystemClassLoader());
			}
			
			Class pluginClass = null;
			
			
			if (StringUtil.isNotEmpty(pluginJarPath) ) {
				
				zip = new ZipInputStream(new FileInputStream(pluginJarPath));
				for(ZipEntry entry=zip.getNextEntry();entry!=null;entry=zip.getNextEntry()){    	                       
					
					// Because && binds tighter than ||, an entry qualifies if it is a
					// non-directory .class file or if its name equals classToLoad exactly.
					if(!entry.isDirectory() && entry.getName().endsWith(CLASS_SUFFIX) || (classToLoad != null && entry.getName().equals(classToLoad))){
						
						// Loaded without initialization, so static initializers of non-plugin
						// classes do not run during the scan.
						pluginClass = Class.forName(getClassName(entry.getName()),false,loader);
						
							// A class that fails to load ends the scan of the rest of the jar
							// through the catch blocks below.
							if(pluginClass.getAnnotation(PluginId.class) != null){
								buildPlugin(result, dirPath, pathToMetaDataJson, loader, metadataJson, pluginClass);
								
							}
						
					}
				}
			}
			

			
			
				// Runs even after the jar scan, so an annotated class named in classToLoad is
				// built twice, and the second put replaces the first. Class.forName throws instead
				// of returning null, so a missing class ends in the ClassNotFoundException
				// handler.
				if (classToLoad != null) {
					pluginClass = Class.forName(classToLoad,false,loader);
					if (pluginClass != null) {
						buildPlugin(result, dirPath, pathToMetaDataJson, loader, metadataJson, pluginClass);
					}
				}
					
				
		}
		catch (FileNotFoundException e) {
			log.error("Jars files not found at path: " + pluginJarPath, e);
		}
		catch (IOException e) {
			log.error("Error reading jar file", e);
		}
		catch (ClassNotFoundException e) {
			log.error("Exception occurred while trying to get class with Reflection", e);
		}
		catch (ParseException e) {
			log.error("Exception occurred while trying to read metadata file of plugin: " + pluginId + " ", e);
		}
		catch (Throwable t) {
			log.error("Error while load plugin: " + pluginJarPath, t);
		}
		
		finally {

			// Closes the jar stream on success and on every failure path.
			try {
				if (zip != null) {
					zip.close();
				}
				
			}
			catch (Throwable t) {
				log.error("Failed to close InputStream to Jar file" , t);
			}
			
		}


	}

	/**
	 * Classes without PluginId are ignored. Class.newInstance needs an accessible no-argument
	 * constructor.
	 */
	protected void buildPlugin(Map<PluginKey, PluginInfo> result, String dirPath, String pathToMetaDataJson,
			XplgPluginClassLoader loader, JSONObject metadataJson, Class jrClass) throws Exception {
		if(jrClass.getAnnotation(PluginId.class) != null){
			Plugin pluginInstance  = (Plugin) jrClass.newInstance();
			pluginInstance.setTemplateConfPath(dirPath + DEFAULT_CONF_DIR);
			
			
			// When loadPlugins found no metadata file, this read throws FileNotFoundException,
			// which goes up to loadPlugin's handlers.
			if (metadataJson == null) {
				JSONParser parser = new JSONParser(); 
				metadataJson = (JSONObject)parser.parse( new InputStreamReader(new FileInputStream(pathToMetaDataJson))); 
			}
			
			
			// The key comes from the directory's metadata, so two annotated classes in one
			// directory share a key and the later one wins in result.
			PluginKey pluginKey = loadPluginKeyFromMetadata(metadataJson);
			PluginInfo pluginInfo = new PluginInfo();
			
			pluginInfo.setXplgPluginClassLoader(loader);
			pluginInfo.setConfigurationPath(dirPath+"/");
			pluginInfo.setPlugin(pluginInstance);
			// getMethods includes inherited public methods. If several carry InstanceCreator, the
			// last one in that unspecified order is kept.
			loadInstanceCreatorMethod(jrClass.getMethods(), pluginInfo);
			
			
			PluginMetadata metaData = new PluginMetadata(pluginKey);
			loadPluginMetadata(metadataJson, metaData);
			pluginInfo.setPluginMetadata(metaData);
			// A resource loader built from metadata is preferred; otherwise resources are resolved
			// from the configuration path.
			XplgPluginResourceLoader pluginResourceLoader = PluginsLoaderUtil.createPluginResourceLoaderByMeta(pluginInfo, metadataJson);
			if (pluginResourceLoader != null) {
				pluginInfo.setResourceLoader(pluginResourceLoader);
			} else {
				pluginInfo.setResourceLoader(new DefaultXplgPluginResourceLoader(pluginInfo.getConfigurationPath()));
			}
			
			// plugin info now ready to update the secure field names
			updateSecureFieldNames(pluginInfo);
			
			result.put(pluginKey, pluginInfo);
		}
	}

	/**
	 * Falls back to a plain XplgPluginClassLoader when the name is unregistered, construction
	 * fails, or the result is not an XplgPluginClassLoader.
	 */
	private XplgPluginClassLoader createClassloaderForName(String name, URL[] urls, ClassLoader parent) {
		try {
			Constructor<?> constructor = classloaderTypes.get(name);
			if (constructor != null) {

				Object xplgClassLoader = constructor.newInstance(urls, parent);
				if (xplgClassLoader instanceof XplgPluginClassLoader) {
					return (XplgPluginClassLoader) xplgClassLoader;
				}
				

			}
		} catch (Throwable t) {
			log.error("Could not load a class loader for " + name, t);
		}

		return getDefaultXplgPluginClassLoader(urls, parent);
	}

	private XplgPluginClassLoader getDefaultXplgPluginClassLoader(URL[] urls, ClassLoader parent) {
		return new XplgPluginClassLoader (urls, parent);
	}

	/**
	 * Returns null if the file or its className key is missing, or after a logged read error.
	 */
	private String loadClassNameFromResourceFile(String path) {
		File resourceFile = new File(path);
		String className = null;
		if (resourceFile.exists()) {
			Properties props = new Properties();

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(resourceFile);
				props.load(fis);
				if (props.containsKey(ATT_CLASS_NAME)) {
					className = props.getProperty(ATT_CLASS_NAME);
				}
			}
			catch (IOException e) {
				log.error(e);
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e) {
						log.error(e);
					}
				}
			}
		}

		return className;
	}

	/**
	 * Turns a jar entry path into a class name. "bin/a/b/Main.class" becomes "bin.a.b.Main.class",
	 * is cut at ".class" to "bin.a.b.Main", then loses the leading "bin." to give "a.b.Main".
	 */
	private String getClassName(String classPath){
		String className = classPath.replace("/","."); 
		className  = className.substring(0, className.indexOf(".class"));
		
		if(className.startsWith("bin")){
			className = className.substring("bin.".length());
		}
		
		return className;
	}
	 
	 private void loadInstanceCreatorMethod(Method[] methods, PluginInfo pluginInfo){
		 for (Method method: methods) {
				if(method.getAnnotation(InstanceCreator.class)!=null){
					pluginInfo.setInstanceCreatorMethod(method);
					
					
				}
		 }
	 }

	/**
	 * Plugin info must already have it's metadata loaded!!!
	 * @param pluginInfo 
	 */
	private void updateSecureFieldNames(PluginInfo pluginInfo) {
		// current plugin key
		PluginKey pluginKey = pluginInfo.getPluginMetadata().getPluginKey();
		
		// Any error below is logged, and the secure field names stay unset.
		try {
			// sub part metadata to read from ( i.e.- Datasources , sender etc..)
			PluginSubpartMetadata subpartMd = null;

			// get sub part metadata
			for (PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSupportedTypesMetadata()) {
				// If several subparts match, the last one wins.
				if (metadata.getPluginKey().getPluginId().equals(pluginKey.getPluginId())) {
					subpartMd = metadata;
				}
			}
			
			// Each early return leaves secure field names unset: no matching subpart, no forms
			// map, or no ACCOUNT form.
			if (subpartMd == null) {
				return;
			}
			
			// forms map for current metadata
			Map<ZalmeRioModuleType, String> formsMap = subpartMd.getFormsMap();

			if (formsMap == null) {
				return;
			}

			// forms are  relative to the configuration path
			String configurationPath = pluginInfo.getConfigurationPath();

			// get  path for Account Form
			// secure input fields are supported only for Account forms
			if (formsMap.get(ZalmeRioModuleType.ACCOUNT) == null) {
				return;
			}

			// The configuration path already ends in "/", so dirPath "/p/x" with form
			// "account.json" gives "/p/x//forms/account.json".
			String formPath = configurationPath + "/forms/" + formsMap.get(ZalmeRioModuleType.ACCOUNT);

			Collection<String> secureFieldNames = null;

			// load secure fields from account form
			secureFieldNames = getAllSecureFieldsFromForm(formPath);

			pluginInfo.setSecureFieldNames(secureFieldNames);

			
		} catch (Throwable t) {
			log.error("Could not load secure fields for pluginKey = " + pluginKey, t);
		}
		
	
		
	}

	
}
