/*
 * Condition that holds when the column value equals the configured value.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition;

public class KiteworksRuleEqualsCondition extends KiteworksRuleColumnBasedCondition {

    public static final String TYPE = "equals";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected boolean checkConditionForColumn(Object dataByMeta) {
        // The case-sensitive path uses Object.equals, so an Integer 5 never equals the text 5,
        // while the other path compares the String.valueOf output and does match.
        return isCaseSensitive()? dataByMeta.equals(value) : String.valueOf(dataByMeta).equalsIgnoreCase(value);
    }
}
