/*
 * Adds two string fields, implClass and implName, to the inherited asset definition service data;
 * each stays null until its setter is called.
 */
package zalmerio.core.assets.services.creator;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

public class AssetServiceCreatorData extends AssetDefinitionServiceData
{
    /**
     * Fixed serialization version keeps streams compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 7770942399954737653L;
    protected String implClass = null;
    protected String implName = null;
    public void setImplClass(String implClass) {
        this.implClass = implClass;
    }
    public void setImplName(String implName) {
        this.implName = implName;
    }
    public String getImplClass() {
        return implClass;
    }
    public String getImplName() {
        return implName;
    }
}
