/*
 * Turns a plugin's parsed metadata JSON into a PluginKey and a PluginMetadata filled with typed
 * subpart descriptors. It also reads the IDs of encrypted fields from a form definition.
 * Subclasses implement build and call loadPluginKeyFromMetadata first, so the PluginMetadata has
 * its key, then loadPluginMetadata. That method sends each JSON array to one of three subpart
 * loaders, and each loader builds a different concrete metadata class that fills itself from one
 * array element. getAllSecureFieldsFromForm stands apart and needs only a form path.
 */
package zalmerio.eye.plugin.loader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import zalmerio.eye.plugin.PluginAttributeType;
import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginMetadata;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.plugin.datasources.PluginDataSourceMetadata;
import zalmerio.eye.plugin.security.auth.PluginSecurityAuthMetadata;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.commons.forms.pojo.FormSection;

public abstract class AbstractPluginsBuilder {
	/**
	 * Metadata key whose value becomes the plugin's id.
	 */
	private static final String PLUGIN_ID_MD_KEY = "pluginId";

	public abstract Map<PluginKey, PluginInfo>build();


	/**
	 * Returns null when no metadata is given. Otherwise the "pluginId" value is cast to String and
	 * wrapped, so a non-string value raises ClassCastException.
	 */
	protected PluginKey loadPluginKeyFromMetadata(JSONObject metadataJson) {
		PluginKey result = null;
		if (metadataJson != null) {
			String keyStr = (String) metadataJson.get(PLUGIN_ID_MD_KEY);
			result = new PluginKey(keyStr);
		}

		return result;
	}

	/**
	 * The array must be non-null and each element a JSON object; an empty array gives an empty
	 * list. Each element becomes a PluginDataSourceMetadata that loads itself with the given
	 * subtype and plugin id. The list is typed to the base class so it can go straight into
	 * addSubparts.
	 */
	protected List<PluginSubpartMetadata> loadDatasourceSubpartMetadata(JSONArray jsonArray, PluginSubtypes type,String pluginId) {
		List<PluginSubpartMetadata> metaDatas = new ArrayList<PluginSubpartMetadata>();

		for (int i = 0; i < jsonArray.size(); i++) {
			PluginSubpartMetadata pluginSubpartMetadata = new PluginDataSourceMetadata();
			pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i),type, pluginId);
			metaDatas.add(pluginSubpartMetadata);
		}

		return metaDatas;

	}

	/**
	 * Same loop as the datasource variant, but each element becomes a PluginSecurityAuthMetadata.
	 */
	protected List<PluginSubpartMetadata> loadSecurityAuthSubpartMetadata(JSONArray jsonArray, PluginSubtypes type,String pluginId) {
		List<PluginSubpartMetadata> metaDatas = new ArrayList<>();

		for (int i = 0; i < jsonArray.size(); i++) {
			PluginSubpartMetadata pluginSubpartMetadata = new PluginSecurityAuthMetadata();
			pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i),type, pluginId);
			metaDatas.add(pluginSubpartMetadata);
		}

		return metaDatas;

	}

	/**
	 * Same loop, building plain PluginSubpartMetadata objects.
	 */
	protected List<PluginSubpartMetadata> loadSubpartMetadata(JSONArray jsonArray, PluginSubtypes type,String pluginId) {
		List<PluginSubpartMetadata> metaDatas = new ArrayList<PluginSubpartMetadata>();

		for (int i = 0; i < jsonArray.size(); i++) {
			PluginSubpartMetadata pluginSubpartMetadata = new PluginSubpartMetadata();
			pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i),type, pluginId);
			metaDatas.add(pluginSubpartMetadata);
		}

		return metaDatas;

	}

	/**
	 * Same as loadDatasourceSubpartMetadata, but returns the concrete list type for callers that
	 * need PluginDataSourceMetadata methods.
	 */
	protected List<PluginDataSourceMetadata> loadDatasourcesMetadata(JSONArray jsonArray, PluginSubtypes type,String pluginId) {
		List<PluginDataSourceMetadata> metaDatas = new ArrayList<PluginDataSourceMetadata>();

		for (int i = 0; i < jsonArray.size(); i++) {
			PluginDataSourceMetadata pluginSubpartMetadata = new PluginDataSourceMetadata();
			pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i),type, pluginId);
			metaDatas.add(pluginSubpartMetadata);
		}

		return metaDatas;

	}

	/**
	 * pluginMetadata must already hold its PluginKey, because every branch reads its plugin id.
	 * Each of the eight arrays is optional and skipped when absent. Present arrays are appended in
	 * a fixed order: senders, listeners, datasources, complex functions, anomaly functions, flow
	 * components, data forwarders, validators.
	 */
	protected void loadPluginMetadata(JSONObject metadataJson, PluginMetadata pluginMetadata) throws FileNotFoundException, IOException, ParseException {
		JSONArray sendersArr = null;

		if ((sendersArr = (JSONArray) metadataJson.get(PluginAttributeType.senders.toString())) != null) {
			pluginMetadata.addSubparts(loadSubpartMetadata(sendersArr, PluginSubtypes.Sender, pluginMetadata.getPluginKey().getPluginId()));
		}

		JSONArray listenersArr = null;
		if ((listenersArr = (JSONArray) metadataJson.get(PluginAttributeType.listeners.toString())) != null) {
			pluginMetadata.addSubparts(loadSubpartMetadata(listenersArr, PluginSubtypes.Listener, pluginMetadata.getPluginKey().getPluginId()));
		}

		JSONArray dataSourcesArr = null;

		// Datasources, complex functions and anomaly functions share the datasource metadata
		// class; only the subtype tag differs.
		if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.datasources.toString())) != null) {
			pluginMetadata.addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.DataSource, pluginMetadata.getPluginKey().getPluginId()));
		}

		// One variable is reused for each remaining array, and each assignment is tested on its
		// own.
		if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.complexfunctions.toString())) != null) {
			pluginMetadata.addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.ComplexFunction, pluginMetadata.getPluginKey().getPluginId()));
		}

		if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.anomalyfunctions.toString())) != null){
			pluginMetadata.addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.AnomalyFunction, pluginMetadata.getPluginKey().getPluginId()));
		}
		if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.flowComponents.toString())) != null){
			pluginMetadata.addSubparts(loadSubpartMetadata(dataSourcesArr, PluginSubtypes.FlowComponent, pluginMetadata.getPluginKey().getPluginId()));
		}

		if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.dataForwarders.toString())) != null){
			pluginMetadata.addSubparts(loadSubpartMetadata(dataSourcesArr, PluginSubtypes.DataForwarder, pluginMetadata.getPluginKey().getPluginId()));

		}

		// Validators are the only section built as security-auth metadata.
		if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.validators.toString())) != null){
			pluginMetadata.addSubparts(loadSecurityAuthSubpartMetadata(dataSourcesArr, PluginSubtypes.Validator, pluginMetadata.getPluginKey().getPluginId()));
		}
	}

	protected Collection<String> getAllSecureFieldsFromForm(String formPath) throws Exception {

		FormBEExecuter executer = new FormBEExecuter();

		executer.setPath(formPath);

		executer.setResourcePath(true);
		// setPath and setResourcePath are both set before getForm reads the form.
		Form form = executer.getForm();

		// The IDs are collected into a set, so an ID in several sections is kept once. For
		// example, sections {user, pass*} and {token*, pass*}, where * means encrypted, give
		// {pass, token}. A form with no encrypted fields gives an empty set.
		Collection<String> allFieldsFromAllSections = Arrays.stream(form.getSections())
															// stream of all section
															.map(FormSection::getFields)
															// all fields from all sections
															.flatMap(Arrays::stream)
															// filter all fields which are secure
															.filter(FormField::isEncryptField)
															// map to IDs
															.map(FormField::getId).collect(Collectors.toSet());

		return allFieldsFromAllSections;
	}
	
}
