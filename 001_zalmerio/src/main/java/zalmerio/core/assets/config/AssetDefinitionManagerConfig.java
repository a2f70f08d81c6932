/*
 * Holds two lists of asset definition paths, core and plugin, set through the constructor or the
 * setters. Both start as null, and the lists are stored by reference, not copied.
 */
package zalmerio.core.assets.config;

import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class AssetDefinitionManagerConfig {
    protected List<String> definitionPaths = null;

    /**
     * Kept separate from definitionPaths, and null until set.
     */
    protected List<String> pluginsDefinitionPaths = null;


    public AssetDefinitionManagerConfig(List<String> definitionPaths, List<String> pluginsDefinitionPaths) {
        this.definitionPaths = definitionPaths;
        this.pluginsDefinitionPaths = pluginsDefinitionPaths;
    }

    public void setDefinitionPaths(List<String> definitionPaths) {
        this.definitionPaths = definitionPaths;
    }

    public void setPluginsDefinitionPaths(List<String> pluginsDefinitionPaths) {
        this.pluginsDefinitionPaths = pluginsDefinitionPaths;
    }

    public List<String> getDefinitionPaths() {
        return definitionPaths;
    }

    public List<String> getPluginsDefinitionPaths() {
        return pluginsDefinitionPaths;
    }
}
