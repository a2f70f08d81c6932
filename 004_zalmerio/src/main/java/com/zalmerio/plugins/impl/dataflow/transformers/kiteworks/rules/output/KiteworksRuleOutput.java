/*
 * Base for rule outputs: Jackson picks the concrete subclass from the JSON type property, and each
 * subclass supplies how a value is pulled from an event. The public getData first checks the
 * output's conditions, combined by AND or OR, against the matching input events. Only if they pass
 * does it ask the subclass for the value; otherwise it returns null.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition.KiteworksRuleColumnBasedCondition;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition.KiteworksRuleConditionType;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * visible = true also passes the type property on to setType, which ignores it because each
 * subclass reports a fixed type through getType.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = KiteworksRuleConcatOutput.class, name = KiteworksRuleConcatOutput.TYPE),
        @JsonSubTypes.Type(value = KiteworksRuleRegexOutput.class, name = "regex"),
        @JsonSubTypes.Type(value = KiteworksRuleSimpleOutput.class, name = KiteworksRuleSimpleOutput.TYPE),
        @JsonSubTypes.Type(value = KiteworksRuleSimpleTimeOutput.class, name = KiteworksRuleSimpleTimeOutput.TYPE)
})
public abstract class KiteworksRuleOutput {

    protected String id;

    protected boolean mandatory;

    protected String column;

    protected String value;

    protected String outColName;

    protected List<KiteworksRuleColumnBasedCondition> conditions;

    // Defaults to AND, so a rule whose JSON has no conditionType requires every condition.
    protected KiteworksRuleConditionType conditionType = KiteworksRuleConditionType.AND;

    protected abstract Object getData(SearchDataModelEvent searchDataModelEvent);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOutColName() {
        return outColName;
    }

    public void setOutColName(String outColName) {
        this.outColName = outColName;
    }


    public abstract String getType();

    public void setType(String type) {
        // to read JSON in some cases
    }

    public List<KiteworksRuleColumnBasedCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<KiteworksRuleColumnBasedCondition> conditions) {
        this.conditions = conditions;
    }

    public KiteworksRuleConditionType getConditionType() {
        return conditionType;
    }

    public void setConditionType(KiteworksRuleConditionType conditionType) {
        this.conditionType = conditionType;
    }

    // Returns true when there are no conditions, whatever the type; a null entry fails the whole
    // check at once, even under OR.
    protected boolean conditionsMet(SearchDataModelEvent searchDataModelEvent, Map<String, SearchDataModelEvent> inputIdToEvent) {
        if(CollectionUtils.isNotEmpty(this.conditions)) {
            for(KiteworksRuleColumnBasedCondition condition : this.conditions) {
                if (condition == null) {
                    return false;
                }
                SearchDataModelEvent curr = searchDataModelEvent;
                // A condition with an input id is tested against that input's event when the map
                // has one; otherwise it falls back to the event passed in.
                if (condition.getInputId() != null && inputIdToEvent != null && inputIdToEvent.get(condition.getInputId()) != null) {
                    curr = inputIdToEvent.get(condition.getInputId());
                }
                // AND stops at the first false condition and OR at the first true one, so later
                // conditions are not evaluated.
                if (condition.isConditionTrue(curr)) {
                    if (this.conditionType == KiteworksRuleConditionType.OR) {
                        return true;
                    }
                } else {
                    if (this.conditionType == KiteworksRuleConditionType.AND) {
                        return false;
                    }
                }
            }
        }
        // Reached only when no early return fired: under AND every condition held, so the result
        // is true; under OR none held, so it is false unless the list was empty. Example: OR over
        // false, false gives false.
        return this.conditionType != KiteworksRuleConditionType.OR || CollectionUtils.isEmpty(this.conditions);
    }

    public Object getData(SearchDataModelEvent searchDataModelEvent, Map<String, SearchDataModelEvent> inputIdToEvent) {
        if (this.conditionsMet(searchDataModelEvent, inputIdToEvent)) {
            return this.getData(searchDataModelEvent);
        }
        // A subclass may also return null for missing data, so callers cannot tell failed
        // conditions from an empty value.
        return null;
    }
}
