/*
 * Replaces an event's result with a JSON string built from its data. `init` picks a structure type
 * and, for Flattened or Tree, stores the configured structure as a flat map of dotted paths to
 * source names in `flatJson`. In every other case, including bad or missing configuration, it
 * falls back to Default. In `transform`, Default emits one key per column; the other types resolve
 * each path's source and unflatten the object into nested JSON.
 */
package com.zalmerio.plugins.impl.dataflow.transformers;

import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonTransformer extends TransformDataFlowComponent
{
	public static final String INCLUDE_EXT_JSON_KEY = "includeExt";

	public final static String JSON_CONF_TYPE_JSON_KEY = "jsonConfType";
	public final static String JSON_CONF_TYPE_CUSTOM_JSON_KEY = "jsonConfTypeCustom";

	protected JSONObject flatJson = null;
	protected boolean includeExt = false;
	protected JsonStructureType jsonConfType;

	/**
	 * `fromString` returns null for any text that is not one of the four lower-case names; the
	 * static block fails class loading if two constants share a name.
	 */
	protected enum JsonStructureType
	{
		Default("default"), Custom("custom"), Flattened("flattened"), Tree("tree");
		private final String type;
		private static final Map<String, JsonStructureType> inverseMap;

		JsonStructureType(String type)
		{
			this.type = type;
		}

		static {
			Map<String, JsonStructureType> map = new HashMap<>();
			for (JsonStructureType value : values())
			{
				if (map.put(value.type, value) != null)
				{
					throw new IllegalStateException("Duplicate key");
				}
			}
			inverseMap = map;
		}

		public static JsonStructureType fromString(String type)
		{
			return inverseMap.get(type);
		}
	}

	public final static String STRUCTURE_JSON_KEY = "structure";

	public static final String[] EXT_NAMES_TO_INCLUDE = new String[]
	{ "host", "log" };



	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest)
	{
		DataFlowComponentInitResponse initResponse = super.init(initRequest);

		if (!initResponse.isOK())
		{
			return initResponse;
		}

		JSONObject conf = initRequest.getConf();

		try
		{
			Object includeExt = conf.get(INCLUDE_EXT_JSON_KEY);
			// Only a JSON boolean true enables it; the string "true" does not.
			this.includeExt = Boolean.TRUE.equals(includeExt);

			// A missing key becomes the text "null", which maps to no type and later forces
			// Default.
			jsonConfType = JsonStructureType.fromString(String.valueOf(conf.get(JSON_CONF_TYPE_JSON_KEY)));
			// "custom" redirects to the type named under `jsonConfTypeCustom`.
			if (jsonConfType == JsonStructureType.Custom)
			{
				jsonConfType = JsonStructureType.fromString(String.valueOf(conf.get(JSON_CONF_TYPE_CUSTOM_JSON_KEY)));
			}

			Object userStructureObj = conf.get(STRUCTURE_JSON_KEY);

			if (userStructureObj != null)
			{
				try
				{
					JSONParser parser = new JSONParser();
					// The structure is configured as JSON text; unparsable text becomes null and
					// so forces Default.
					userStructureObj = parser.parse(String.valueOf(userStructureObj));
				}
				catch (ParseException e)
				{
					userStructureObj = null;
				}
			}

			if (jsonConfType == null || userStructureObj == null)
			{
				jsonConfType = JsonStructureType.Default;
			}
			else
			{
				// Flattened expects keys that are already paths; Tree flattens any JSON value, so
				// {"a":{"b":"host"}} becomes {"a.b":"host"}. Both branches set `flatJson`, so only
				// a non-Default type reaches `transform` with it set.
				if (jsonConfType == JsonStructureType.Flattened && userStructureObj instanceof JSONObject)
				{
					this.flatJson = (JSONObject) userStructureObj;
				}
				else if (jsonConfType == JsonStructureType.Tree && userStructureObj instanceof JSONAware)
				{
					final Map<String, Object> stringObjectMap = JsonFlattener.flattenAsMap(((JSONAware) userStructureObj).toJSONString());
					flatJson = new JSONObject();
					flatJson.putAll(stringObjectMap);
				}
				else
				{
					jsonConfType = JsonStructureType.Default;
				}
			}
		}
		catch (Throwable t)
		{
			// Any throwable during configuration marks the component as not OK.
			initResponse = DataFlowComponentInitResponse.notOk();
		}

		return initResponse;
	}



	@Override
	public DataFlowApplyResponse transform(DataFlowApplyRequest request)
	{
		DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
		DataFlowEvent event = request.getEvent();

		String message = event.getResult().toString();

		JSONObject jsonData = new JSONObject();

		if (jsonConfType == JsonStructureType.Default)
		{
			List<String> allColumnNames = dataExtractor.getAllColumnNames(event);

			for (String columnName : allColumnNames)
			{
				Object dataByColumnName = dataExtractor.getDataByColumnName(event, columnName);
				if (dataByColumnName instanceof Date)
				{
					// json-simple writes unknown objects with an unquoted `toString`, so the Date
					// is converted to a String to be emitted as a quoted JSON string.
					dataByColumnName = dataByColumnName.toString();
				}
				jsonData.put(columnName, dataByColumnName);
			}

			updateWithExtsIfNeeded(dataExtractor, event, jsonData);

			message = jsonData.toJSONString();
		}
		else if (flatJson != null) // jsonConfType == Tree || jsonConfType == Flattened
		{
			for (Object o : flatJson.entrySet())
			{
				if (!(o instanceof Map.Entry))
				{
					continue;
				}

				@SuppressWarnings("unchecked")
				Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) o;
				String flatKey = entry.getKey().toString();
				String value = entry.getValue().toString();

				// Each source name is tried as a column, then as an ftype alias whose column is
				// read, then as an ext key; if none matches, the name itself becomes the value.
				Object tmpValue = dataExtractor.getDataByColumnName(event, value);

				if (tmpValue != null)
				{
					value = String.valueOf(tmpValue);
				}
				else if ((tmpValue = dataExtractor.getFtypes(event).get(value)) != null)
				{
					tmpValue = dataExtractor.getDataByColumnName(event, String.valueOf(tmpValue));
					value = String.valueOf(tmpValue);
				}
				else if ((tmpValue = dataExtractor.getExts(event).get(value)) != null)
				{
					value = String.valueOf(tmpValue);
				}
				jsonData.put(flatKey, value);
			}

			updateWithExtsIfNeeded(dataExtractor, event, jsonData);

			message = jsonData.toJSONString();

			// Dotted keys become nesting, so {"a.b":"h1"} turns into {"a":{"b":"h1"}}.
			message = JsonUnflattener.unflatten(message);
		}

		event.setResult(message);
		return DataFlowApplyResponse.continueWithCloning(event);
	}



	/**
	 * Writes the ext value only when the target is a `JSONObject`; other targets are ignored.
	 */
	protected void updateWithExt(Object obj, String extDisplayName, String extValue)
	{
		if (obj instanceof JSONObject)
		{
			((JSONObject) obj).put(extDisplayName, extValue);
		}
	}



	public String getName()
	{
		return "json";
	}
}
