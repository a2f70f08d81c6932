/*
 * Reads typed configuration values from a JSON object by flattened key, such as "b.c" for the
 * field c inside b. It returns the caller's default when the key is absent, the value can't be
 * converted, or the lookup fails. The constructor flattens once, and every get overload reads the
 * same map through getMap. The numeric overloads share getNumber, which parses strings according
 * to the type of the default.
 */
package com.zalmerio.plugins.common.interfaces;

import com.github.wnameless.json.flattener.JsonFlattener;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonConfHandler {

	protected Map<String, Object> flatMap = null;
	protected JSONObject conf = null;

	public JsonConfHandler(JSONObject conf) {

		this.conf = conf;
		try {
			JsonFlattener flattener = new JsonFlattener(conf.toJSONString());
			flatMap = flattener.flattenAsMap();
			// Dropped only after flattening succeeds. On failure conf is kept, so getMap falls
			// back to the nested object, where only top-level keys resolve.
			this.conf = null; // Use only the flat map
		} catch (Throwable t) {
			flatMap = null;
		}
	}

	public <T> T get(String key, T defaultValue) {
		Map<?, ?> map = getMap();
		if (map == null) {
			return defaultValue;
		}
		T result = defaultValue;
		try {
			Object tmp = map.get(key);
			if (tmp != null) {
				result = (T) tmp;
			}
		} catch (Exception e) {
		}
		return result;
	}

	public String get(String key, String defaultValue) {
		Map<?, ?> map = getMap();
		if (map == null) {
			return defaultValue;
		}
		String result = defaultValue;
		try {
			Object tmp = map.get(key);
			// Any non-null value becomes text; the number 111, for example, gives "111".
			result = tmp == null ? defaultValue : String.valueOf(tmp);
		} catch (Exception e) {
		}
		return result;
	}

	public boolean get(String key, boolean defaultValue) {
		Map<?, ?> map = getMap();
		if (map == null) {
			return defaultValue;
		}
		boolean result = defaultValue;
		try {
			Object tmp = map.get(key);
			if (tmp instanceof Boolean) {
				result = (Boolean) tmp;
			} else if (tmp instanceof String) {
				// Only the exact lowercase string "true" gives true, so "TRUE" or "yes" give
				// false. Values of any other type keep the default.
				result = "true".equals(tmp);
			}
		} catch (Exception e) {
		}
		return result;
	}

	public int get(String key, int defaultValue) {
		int result = defaultValue;
		try {
			// Java picks this overload for an int literal default, because it tries exact
			// primitive matches before boxing to the generic form. A stored number is truncated,
			// so 2.9 returns 2.
			result = getNumber(key, defaultValue).intValue();
		} catch (Exception e) {
		}
		return result;
	}

	public long get(String key, long defaultValue) {
		long result = defaultValue;
		try {
			result = getNumber(key, defaultValue).longValue();
		} catch (Exception e) {
		}
		return result;
	}

	public float get(String key, float defaultValue) {
		float result = defaultValue;
		try {
			result = getNumber(key, defaultValue).floatValue();
		} catch (Exception e) {
		}
		return result;
	}

	public double get(String key, double defaultValue) {
		double result = defaultValue;
		try {
			result = getNumber(key, defaultValue).doubleValue();
		} catch (Exception e) {
		}
		return result;
	}

	private Number getNumber(String key, Number defaultValue) {
		try {
			Map<?, ?> map = getMap();
			if (map == null) {
				return defaultValue;
			}
			Object value = map.get(key);
			if (value == null) {
				value = defaultValue;
			}

			if (value instanceof Number) {
				return (Number) value;
			} else if (value instanceof String) {
				String valueStr = String.valueOf(value);
				// The boxed type of the default picks the parser. With an Integer default, "42"
				// becomes 42, while "4.2" throws, lands in the catch and returns the default.
				if (defaultValue instanceof Integer) {
					value = Integer.parseInt(valueStr);
				} else if (defaultValue instanceof Long) {
					value = Long.parseLong(valueStr);
				} else if (defaultValue instanceof Float) {
					value = Float.parseFloat(valueStr);
				} else if (defaultValue instanceof Double) {
					value = Double.parseDouble(valueStr);
				}
			}
			if (!(value instanceof Number)) {
				value = defaultValue;
			}
			return (Number) value;

		} catch (Throwable t) {
			return defaultValue;
		}
	}

	private Map<?, ?> getMap() {
		// json-simple's JSONObject is a Map, so the unflattened object can serve directly.
		return flatMap != null ? flatMap : (Map<?, ?>) conf;
	}

	public static void main(String[] args) {
		// Prints aaa, 111 and true, then the defaults 1.1 and false, because b.e and b.x are
		// absent.
		String jsonText = "{\"a\": \"aaa\",\"b\": {\"c\": 111,\"d\": true}}";
		JSONParser jsonParser = new JSONParser();
		try {
			JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonText);
			JsonConfHandler confHandler = new JsonConfHandler(jsonObject);
			System.out.println(confHandler.get("a", "a"));
			System.out.println(confHandler.get("b.c", 1));
			System.out.println(confHandler.get("b.d", false));
			System.out.println(confHandler.get("b.e", 1.1f));
			System.out.println(confHandler.get("b.x", false));

		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
}
