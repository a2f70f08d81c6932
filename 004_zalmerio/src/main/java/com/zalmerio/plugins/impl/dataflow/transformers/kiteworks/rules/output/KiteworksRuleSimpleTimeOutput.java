/*
 * Behaves exactly like the simple output; only its JSON type name, time, differs.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output;

public class KiteworksRuleSimpleTimeOutput extends KiteworksRuleSimpleOutput {
    public static final String TYPE = "time";


    @Override
    public String getType() {
        return TYPE;
    }
}
