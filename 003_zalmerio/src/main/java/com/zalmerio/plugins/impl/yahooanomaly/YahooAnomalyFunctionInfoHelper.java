/*
 * Finds algorithm JSON files under defaultConfPath/algorithms and turns them into initialized
 * algorithm functions. Single lookups try a meta-key folder, then a config-key folder, then the
 * shared folder, while defaults.json is merged across all three. createConfig reads the file named
 * by algorithmsFileName, builds one function per listed entry with properties layered from
 * defaults, the entry's own file and extDefaultsProp, and returns them with the default
 * properties. The setters must run before createConfig, since every lookup reads those fields.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.impl.yahooanomaly.algorithms.YahooAnomalyAutoAlgorithm;
import com.zalmerio.plugins.impl.yahooanomaly.algorithms.YahooAnomalyDefaultAlgorithm;
import com.zalmerio.plugins.impl.yahooanomaly.algorithms.YahooAnomalyOlympic2Algorithm;
import com.zalmerio.plugins.impl.yahooanomaly.algorithms.YahooAnomalySimpleAlgorithm;
import com.zalmerio.plugins.impl.yahooanomaly.algorithms.YahooAnomalyStopAlgorithm;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class YahooAnomalyFunctionInfoHelper implements Cloneable {
	protected ZalmeRioLogger log;

	/**
	 * Optional folder under algorithms; null or empty leaves it out of the paths.
	 */
	protected String configKey = null;

	protected Object[] metaConfigKeys = null;
	protected String defaultConfPath;

	protected String algorithmsFileName = null;

	protected boolean anomalyMergeAlgorithms = false;
	protected Properties extDefaultsProp = null;

	public String getConfigKey() {
		return configKey;
	}

	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	public String getDefaultConfPath() {
		return defaultConfPath;
	}

	public void setDefaultConfPath(String defaultConfPath) {
		this.defaultConfPath = defaultConfPath;
	}

	public ZalmeRioLogger getLog() {
		return log;
	}

	public void setLog(ZalmeRioLogger log) {
		this.log = log;
	}

	public Object[] getMetaConfigKeys() {
		return metaConfigKeys;
	}

	public void setMetaConfigKeys(Object[] metaConfigKeys) {
		this.metaConfigKeys = metaConfigKeys;
	}

	public String getAlgorithmsFileName() {
		return algorithmsFileName;
	}

	public void setAlgorithmsFileName(String algorithmsFileName) {
		this.algorithmsFileName = algorithmsFileName;
	}

	public boolean isAnomalyMergeAlgorithms() {
		return anomalyMergeAlgorithms;
	}

	public void setAnomalyMergeAlgorithms(boolean anomalyMergeAlgorithms) {
		this.anomalyMergeAlgorithms = anomalyMergeAlgorithms;
	}

	public File getAlgorithmFileMeta(String fileName) {
		File algorithmsFile = null;
		if (this.metaConfigKeys != null && this.metaConfigKeys.length > 0) {
			List<String> keys = new ArrayList<String>();
			StringBuilder buffer = new StringBuilder();
			// Builds cumulative keys: for ["a", null, "b"] the keys are "a" and "a_b", since nulls
			// are skipped without ending the chain.
			for (Object o : metaConfigKeys) {
				if (o == null) {
					continue;
				}
				if (buffer.length() > 0) {
					buffer.append("_");
				}
				buffer.append(o.toString());
				keys.add(buffer.toString());
			}

			if (!keys.isEmpty()) {
				// Searches longest key first, so with configKey "k" it checks
				// algorithms/k/a_b/fileName before algorithms/k/a/fileName and returns the first
				// that exists.
				for (int i = keys.size(); --i >= 0;) {
					String key = keys.get(i);

					String path = (configKey == null || configKey.length() == 0) ? key
							: configKey + "/" + key;
					algorithmsFile = new File(defaultConfPath, "algorithms/"
							+ path + "/" + fileName);
					if (algorithmsFile.exists()) {
						return algorithmsFile;
					}
				}
			}
		}
		return null;
	}

	public File getAlgorithmFileKey(String fileName) {
		// Null when configKey is null or empty, or when algorithms/configKey/fileName does not
		// exist.
		File algorithmsFile = (configKey == null || configKey.length() == 0) ? null
				: new File(defaultConfPath, "algorithms/" + configKey + "/"
						+ fileName);
		if (algorithmsFile != null && algorithmsFile.exists()) {
			return algorithmsFile;
		}
		return null;
	}

	public File getAlgorithmFileDefault(String fileName) {
		File algorithmsFile = new File(defaultConfPath, "algorithms/"+ fileName);
		if (algorithmsFile != null && algorithmsFile.exists()) {
			return algorithmsFile;
		}
		return null;
	}

	public File getAlgorithmFile(String fileName) {
		// Precedence is meta folder, then config-key folder, then the shared folder; a null or
		// empty name gives null without any lookup.
		if (fileName != null && fileName.length() != 0) {
			File algorithmsFile = this.getAlgorithmFileMeta(fileName);
			if (algorithmsFile == null) {
				algorithmsFile = this.getAlgorithmFileKey(fileName);
			}
			if (algorithmsFile == null) {
				algorithmsFile = this.getAlgorithmFileDefault(fileName);
			}
			
			return algorithmsFile;
		}
		return null;
	}

	public JSONObject getAlgorithmJson(String fileName, boolean doMerge) {
		// Merge mode layers shared, then config key, then meta, later putAll calls overriding
		// earlier ones at top level only. Missing or unparsable files are skipped, so the result
		// is an empty object rather than null.
		if (doMerge) {
			JSONObject result = new JSONObject();
			File f = getAlgorithmFileDefault(fileName);
			if (f != null) {
				JSONObject tmp = this.readJsonFile(f, "algorithm default" );
				if (tmp != null) {
					result.putAll(tmp);
				}
			}
			
			f = getAlgorithmFileKey(fileName);
			if (f != null) {
				JSONObject tmp = this.readJsonFile(f, "algorithm key" );
				if (tmp != null) {
					result.putAll(tmp);
				}
			}
			
		
			f = getAlgorithmFileMeta(fileName);
			if (f != null) {
				JSONObject tmp = this.readJsonFile(f, "algorithm meta" );
				if (tmp != null) {
					result.putAll(tmp);
				}
			}
			return result;
		} else {
			File f = getAlgorithmFile(fileName);
			if (f != null) {
				return this.readJsonFile(f,"algorithm");
			}
			return null;
		}
	}

	protected JSONObject readJsonFile(File f, String message) {
		if (f != null) {
			FileReader reader = null;
			try {
				reader = new FileReader(f);
				// A top-level JSON array fails this cast; like read and parse errors it is caught
				// below, logged when a logger is set, and turned into null.
				JSONObject tmp = (JSONObject) (new JSONParser().parse(reader));
				return tmp;
			} catch (Throwable e) {
				if (this.log != null) {
					this.log.error("Error trying to parse " + message + " " + f,e);
				}
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public YahooAnomalyFunctionInfoConfigResult createConfig() {
		// A null algorithmsFileName finds no file, so no algorithms are built and the result holds
		// an empty array.
		JSONObject algorithmsJson = getAlgorithmJson(this.algorithmsFileName, false);
		JSONObject defaultsJson =   getAlgorithmJson("defaults.json", true);
		List<YahooAnomalyAlgorithmFunction> list = createAlgorithms(defaultsJson,algorithmsJson,false);

		Properties prop = new Properties();
		if (defaultsJson != null) {
			for (Object key : defaultsJson.keySet()) {
				Object val = defaultsJson.get(key);
				if (val != null) {
					prop.setProperty(key.toString(), val.toString());
				}
			}
		}
		if (this.extDefaultsProp != null) {
			prop.putAll(this.extDefaultsProp);
		}
		// The flag is written only when true; false leaves the key absent.
		if (this.anomalyMergeAlgorithms) {
			prop.put("anomalyMergeAlgorithms", String.valueOf(anomalyMergeAlgorithms));
		}
		YahooAnomalyFunctionInfoConfigResult result = new YahooAnomalyFunctionInfoConfigResult();
		result.setDefaultProp(prop);
		result.setAlgorithms(list.toArray(new YahooAnomalyAlgorithmFunction[list.size()]));

		return result;
	}

	@SuppressWarnings("unchecked")
	protected List<YahooAnomalyAlgorithmFunction> createAlgorithms(JSONObject defaultsJson,JSONObject algorithmsJson, boolean isAuto) {
		List<YahooAnomalyAlgorithmFunction> list = new ArrayList<YahooAnomalyAlgorithmFunction>();
		if (algorithmsJson != null) {

			// Each entry of the algorithms array must be a JSON object, or the cast throws and the
			// whole call fails.
			JSONArray arr = (JSONArray) algorithmsJson.get("algorithms");
			if (arr != null) {

				for (Object o : arr) {
					JSONObject jsonObject = (JSONObject) o;

					YahooAnomalyAlgorithmInfo info =  createAlgorithmInfo(defaultsJson,
							jsonObject);

					// Unknown or missing types keep this default: a simple algorithm inside an
					// auto entry, a default algorithm otherwise; type names match
					// case-insensitively.
					YahooAnomalyAlgorithmFunction algorithmFunction = isAuto ? new YahooAnomalySimpleAlgorithm(): new YahooAnomalyDefaultAlgorithm();
					if (info.getType() != null) {
						if (info.getType().equalsIgnoreCase("auto")) {
							YahooAnomalyAutoAlgorithm autoAlgorithm   = new YahooAnomalyAutoAlgorithm();
							// Recurses on the auto entry itself, so its own algorithms array
							// defines the members; only members that are
							// YahooAnomalySimpleAlgorithm instances are added, and the rest are
							// dropped.
							List<YahooAnomalyAlgorithmFunction> autoAlgorithms = createAlgorithms(defaultsJson, jsonObject, true);
							if (autoAlgorithm != null) {
								for(YahooAnomalyAlgorithmFunction algorithm : autoAlgorithms) {
									if (algorithm instanceof YahooAnomalySimpleAlgorithm) {
										autoAlgorithm.addAlgorithm((YahooAnomalySimpleAlgorithm)algorithm );
									}
								}
							}							
							algorithmFunction = autoAlgorithm;
						} else if (info.getType().equalsIgnoreCase("olympic2")) {
							algorithmFunction = new YahooAnomalyOlympic2Algorithm();
						} else if (info.getType().equalsIgnoreCase("stop")) {
							algorithmFunction = new YahooAnomalyStopAlgorithm();
						}
					}
					algorithmFunction.setLog(this.log);
					algorithmFunction.setAlgorithmInfo(info);

					
					// An algorithm whose init throws is logged and left out of the list rather
					// than failing the whole config.
					try {
						algorithmFunction.init();
						list.add(algorithmFunction);
					} catch (Exception e) {
						if (this.log != null) {
							this.log.error("Failed to init algorithm ",e);
						}
					}

				}
			}
		}
		return list;
	}

	protected YahooAnomalyAlgorithmInfo createAlgorithmInfo(
			JSONObject defaultsJson, JSONObject jsonObject) {
		YahooAnomalyAlgorithmInfo info = new YahooAnomalyAlgorithmInfo();
		info.setId((String) jsonObject.get("id"));
		info.setName((String) jsonObject.get("name"));
		info.setType((String) jsonObject.get("type"));

		String algorithmPath = (String) jsonObject.get("algorithmPath");
		// Without algorithmPath the file defaults to the id plus .json, e.g. id spike gives
		// spike.json; with no id either the path stays null and no per-algorithm file is read.
		if (algorithmPath == null || algorithmPath.length() == 0) {
			algorithmPath = info.getId();
			if (algorithmPath != null && algorithmPath.length() > 0) {
				algorithmPath = algorithmPath + ".json";
			}
		}
		Properties prop = new Properties();
		if (defaultsJson != null) {
			for (Object key : defaultsJson.keySet()) {
				Object val = defaultsJson.get(key);
				if (val != null) {
					prop.setProperty(key.toString(), val.toString());
				}
			}
		}
		// Per-algorithm values override defaults, and a JSON null removes the default key, e.g.
		// defaults {window: 3} with file {window: null} leaves no window property.
		JSONObject algorithmJson = getAlgorithmJson(algorithmPath, false);
		if (algorithmJson != null) {
			for (Object key : algorithmJson.keySet()) {
				Object val = algorithmJson.get(key);
				if (val != null) {
					prop.setProperty(key.toString(), val.toString());
				} else {
					prop.remove(key.toString());
				}
			}
		}

		// Read before external defaults are applied, so an algorithmName given only in
		// extDefaultsProp does not rename the algorithm.
		String algorithmName = prop.getProperty("algorithmName");
		if (algorithmName != null && algorithmName.length() > 0) {
			info.setName(algorithmName);
		}
		// External defaults are applied last and override both defaults.json and the per-algorithm
		// file.
		if (extDefaultsProp != null) {
			prop.putAll(extDefaultsProp);
		}

		info.setProp(prop);
		return info;
	}

	/**
	 * Shallow copy from Object.clone: the clone shares the logger, the metaConfigKeys array and
	 * the extDefaultsProp object with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Properties getExtDefaultsProp() {
		return extDefaultsProp;
	}

	public void setExtDefaultsProp(Properties extDefaultsProp) {
		this.extDefaultsProp = extDefaultsProp;
	}

}
