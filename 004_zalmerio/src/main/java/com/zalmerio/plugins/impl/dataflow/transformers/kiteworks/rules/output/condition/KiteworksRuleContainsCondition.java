/*
 * Condition that holds when the column value, as text, contains the configured value.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition;

public class KiteworksRuleContainsCondition extends KiteworksRuleColumnBasedCondition {

    public static final String TYPE = "contains";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected boolean checkConditionForColumn(Object dataByMeta) {
        if (isCaseSensitive()) {
            return String.valueOf(dataByMeta).contains(this.value);
        } else {
            // Both sides are lower-cased, so data Hello matches ELL here; a null column value is
            // compared as the text null.
            return String.valueOf(dataByMeta).toLowerCase().contains(this.value.toLowerCase());
        }
    }
}
