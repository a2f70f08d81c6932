/*
 * Two ways of combining rule conditions, with a lookup from their text form.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition;

import java.util.HashMap;
import java.util.Map;

public enum KiteworksRuleConditionType {

    AND("AND"),
    OR("OR");


    private final String value;

    private static final Map<String, KiteworksRuleConditionType> inverseMap;

    static {
        // Filled once from values(), mapping each constant's text to the constant itself.
        inverseMap = new HashMap<>();
        for(KiteworksRuleConditionType type : KiteworksRuleConditionType.values()) {
            inverseMap.put(type.value, type);
        }
    }


    KiteworksRuleConditionType(String value) {
        this.value = value;
    }

    public static KiteworksRuleConditionType getKiteworksRuleConditionType(String value) {
        // Matching is case-sensitive; unknown text, null, or lower-case or all fall back to AND.
        return inverseMap.getOrDefault(value, getDefault());
    }

    public String getValue() {
        return value;
    }

    public static KiteworksRuleConditionType getDefault() {
        return AND;
    }
}
