package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import org.json.simple.JSONObject;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginSubtypes;

/** An account of a plugin: its key and the plugin's own settings. */
@Getter
@Setter
public class PluginAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected PluginKey pluginKey;
    /**
     * The plugin's own settings as a json-simple object, null until set.
     */
    protected JSONObject userData;
    protected PluginSubtypes pluginType;
}
