package zalmerio.eye.media.plugins;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Account backed by a plugin. The key, subpart type and version are kept as XML attributes, and
 * the plugin's config is kept as JSON in userData.
 */
public class PluginAccount extends Account {

    private static final Logger log = Logger.getLogger(PluginKey.class);


    /**
     * The plug-in account config Strings.
     */
    public static final String PLUGIN_ACCOUNT_TYPE = "listenerPlugin";
    public static final String ATT_PLUGIN_ID = "pluginId";
    public static final String ATT_SUB_PART_ID = "subpartId";
    public static final String ATT_SUB_PART_TYPE = "subpartType";
    public static final String ATT_USER_DATA = "userData";
    public static final String ENABLED_JSON_KEY = "enabled";
    public static final String ENABLED_VALUE = "enabled";
    public static final String DISABLED_VALUE = "disabled";

    /**
     * The extra params file type for reading the params.
     */
    public static final String EXTRA_PARAMS_FILE_TYPE = ".json";

    /**
     * The field that include the names of all the fields that should be encrypted.
     */
    private static String FIELDS_TO_ENCRYPT_STR = Configuration.getInstance().getPropertiesManager().getProperty("plugin.accounts.fieldsToEncrypt", "password,kafkaPass");
    private static final String[] ENCRYPTED_FIELDS_ARR = FIELDS_TO_ENCRYPT_STR.split(",");


    /**
     * The plugin key - for filtering
     */
    private PluginKey pluginKey;

    /**
     * The plugin subpart type
     */
    private PluginSubtypes pluginType;
    /**
     * The version in the config xml file.
     */
    private int version;

    /**
     * The JSON with all config data required by the appropriate plugin.
     */
    private JSONObject userData;
    /**
     * The metadata of the plugin's subpart that is related to the account. This field will be initialized only if needed (in getter method).
     */
    private PluginSubpartMetadata metadata;


    /**
     * For internal usage.
     */
    public PluginAccount() {
    }

    /**
     * Constructor.
     *
     * @param pluginKey The plugin key - for filtering
     * @param version   The version in the config xml file.
     */
    public PluginAccount(PluginKey pluginKey, int version) {
        this.pluginKey = pluginKey;
        this.version = version;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        // Plugin attributes are read only when pluginId is present. Otherwise the key, type and
        // userData keep their current values.
        if (XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null) != null) {
            // there are subpart params
            if (XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null) == null) { // old plugin with no subpart
                // Without a subpartId, the key is built from the plugin id alone and pluginType is
                // left unset.
                this.setPluginKey(new PluginKey(XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null)));
            } else { // plugin with subpart
                String pluginId = XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null);
                String subpartId = XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null);
                String subpartType = XMLUtil.getAttribute(elem, ATT_SUB_PART_TYPE, null);
                // An unknown subpart type name makes Enum.valueOf throw IllegalArgumentException.
                // An empty one gives a null type.
                this.setPluginType(convertFromString(subpartType));
                this.setPluginKey(new PluginKey(pluginId, subpartId));
            }

            // Must run after pluginKey is set, because the key is passed to the decryption.
            this.userData = PluginManager.getInstance().loadUserDataAndDecrypt(XMLUtil.getAttribute(elem, ATT_USER_DATA, null), pluginKey);
            if (this.userData != null) { //read the 'enabled' value from the JSON
                Object o = userData.get(ENABLED_JSON_KEY);
                // Only a string value changes enabled, and any string other than "enabled"
                // disables the account. A missing or non-string value keeps what super set.
                if (o instanceof String) {
                    String enabledStr = (String) o;
                    this.enabled = ENABLED_VALUE.equals(enabledStr);
                }
            }
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);

        // Written only when a key exists, which matches the read side's need for pluginId.
        if (pluginKey != null) {
            elem.setAttribute("classKey", this.getClass().getName());

            elem.setAttribute(ATT_PLUGIN_ID, pluginKey.getPluginId());
            elem.setAttribute(ATT_SUB_PART_ID, pluginKey.getSubpartId());
            elem.setAttribute(ATT_SUB_PART_TYPE, pluginType != null ? pluginType.toString() : null);

            // create a shallow copy of the userData object and encrypt the copy's fields before saving into the config file
            JSONObject userDataCopyForSaving = new JSONObject();
            // A null userData is still saved, as an empty JSON object "{}".
            if (this.userData != null) {
                userDataCopyForSaving.putAll(this.userData);
            }

            // encrypt the fields before saving, so they will be saved in the xml config file as encrypted
            PluginManager.getInstance().encryptFields(pluginKey, userDataCopyForSaving);
            elem.setAttribute(ATT_USER_DATA, userDataCopyForSaving.toJSONString());
        }


        return elem;
    }

    /**
     * Get the user data value by JSON key.
     *
     * @param key The key of the JSON
     * @return The userData value by key.
     */
    @JsonIgnore
    public Object getUserDataByKey(String key) {
        return this.userData.get(key);
    }

    /**
     * @return The userData as string in JSON format.
     */
    @JsonIgnore
    public String getUserDataAsString() {
        return this.userData.toJSONString();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // if the userData exists, set the 'enabled' value by JSON key.
        if (this.userData != null) {
            // Keeps the JSON entry in step with the flag, so getConfiguration saves the state and
            // setConfiguration restores it.
            this.userData.put(ENABLED_JSON_KEY, enabled ? ENABLED_VALUE : DISABLED_VALUE);
        }
    }

    /**
     * Convert <code>subpartType</code> to {@link PluginSubtypes} type.
     *
     * @param subpartType The string of the plugin subtype.
     * @return The related {@link PluginSubtypes} type if found, null if <code>subpartType</code> is empty.
     */
    private PluginSubtypes convertFromString(String subpartType) {

        if (StringUtil.isEmpty(subpartType)) {
            return null;
        }

        return PluginSubtypes.valueOf(subpartType);
    }

    /**
     * @return the userData
     */
    public JSONObject getUserData() {
        return userData;
    }

    /**
     * @param userData the userData to set
     */
    public void setUserData(JSONObject userData) {
        this.userData = userData;
    }

    /**
     * @return The plugin key - for filtering
     */
    public PluginKey getPluginKey() {
        return pluginKey;
    }

    /**
     * @param pluginKey The plugin key - for filtering
     */
    public void setPluginKey(PluginKey pluginKey) {
        this.pluginKey = pluginKey;
    }

    /**
     * @return The version in the config xml file.
     */
    public int getVersion() {
        return version;
    }

    /**
     * @param version The version in the config xml file.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Get the current version of the appropriate plugin's subpart of this account.
     *
     * @return Currently always 0.
     */
    protected int getCurrentVersion() {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see zalmerio.eye.media.Account#getType()
     */
    @Override
    public String getType() {
        // With a key, the type is the subpart id, not the plugin id.
        return this.pluginKey == null ? PLUGIN_ACCOUNT_TYPE : this.pluginKey.getSubpartId();
    }

    @Override
    public String getTypeForDisplay() {
        for (PluginSubpartMetadata pluginMetadata : PluginManager.getInstance().getAvailablePluginsByType(this.pluginType)) {
            // Matches metadata ids against getType, i.e. the subpart id.
            if (pluginMetadata.getId().equals(this.getType())) {
                return pluginMetadata.getDisplayName();
            }
        }
        return "Plugin type for display not found";
    }

    /**
     * @return the pluginType
     */
    public PluginSubtypes getPluginType() {
        return pluginType;
    }

    /**
     * @param pluginType the pluginType to set
     */
    public void setPluginType(PluginSubtypes pluginType) {
        this.pluginType = pluginType;
    }

    /**
     * @return the metadata
     */
    public PluginSubpartMetadata getMetadata() {
        // The lookup result is cached once found. A null result is looked up again on the next
        // call, and no lookup happens without pluginType.
        if (metadata == null && pluginType != null) {// no metadata data was init before, try find it
            metadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey, pluginType);
        }
        return metadata;
    }

    /**
     * @param metadata the metadata to set
     */
    public void setMetadata(PluginSubpartMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Get the values of the fields that should be displayed in the summary.
     *
     * @return The value of the fields that should be summerized in a string format. The fields are taked form the plugin metadata.
     */
    @JsonIgnore
    public String getSummary() {
        PluginSubpartMetadata metadata = getMetadata();
        StringBuilder sb = new StringBuilder();
        if (metadata != null) {
            Map<String, String> fieldsMap = metadata.getSummeryFields();
            if (fieldsMap != null) {
                for (Iterator<Map.Entry<String, String>> it = fieldsMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    // Only fields with a non-null value are added, each prefixed by a space. For a
                    // map {host: Host, port: Port} with host "h1" and port 9, the result is "
                    // Host: h1 Port: 9".
                    if (this.userData.get(entry.getKey()) != null) {
                        sb.append(" " + entry.getValue() + ": " + this.userData.get(entry.getKey()));
                    }
                }
            }
        }


        return sb.toString();
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equality uses only the key, type, userData and version, not metadata or superclass
        // fields. enabled takes part only through userData's "enabled" entry.
        result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
        result = prime * result + ((pluginType == null) ? 0 : pluginType.hashCode());
        result = prime * result + ((userData == null) ? 0 : userData.hashCode());
        result = prime * result + version;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PluginAccount other = (PluginAccount) obj;
        if (pluginKey == null) {
            if (other.pluginKey != null)
                return false;
        } else if (!pluginKey.equals(other.pluginKey))
            return false;
        // Enum constants are compared by identity.
        if (pluginType != other.pluginType)
            return false;
        if (userData == null) {
            if (other.userData != null)
                return false;
        } else if (!userData.equals(other.userData))
            return false;
        if (version != other.version)
            return false;
        return true;
    }

}
