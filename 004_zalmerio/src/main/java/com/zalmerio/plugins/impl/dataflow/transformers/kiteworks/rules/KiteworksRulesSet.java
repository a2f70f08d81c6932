/*
 * Loads a rules set from a JSON file with Jackson and then links its parts together. Each rule
 * column holds only the ids of an input and an output, and update resolves those ids against the
 * inputs and outputs lists so the column gets direct references. fromFile runs the read and then
 * update, so a set built any other way must call update itself once all three lists are set.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.input.KiteworksRuleInput;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.KiteworksRuleOutput;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.rule.KiteworksRule;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Unknown JSON properties are skipped rather than failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KiteworksRulesSet {
    protected List<KiteworksRuleInput> inputs;

    protected List<KiteworksRuleOutput> outputs;

    protected List<KiteworksRule> rules;

    /**
     * Kept private; instances come from Jackson deserialization, which can use a private
     * constructor.
     */
    private KiteworksRulesSet() {

    }

    public List<KiteworksRuleInput> getInputs() {
        return inputs;
    }

    public void setInputs(List<KiteworksRuleInput> inputs) {
        this.inputs = inputs;
    }

    public List<KiteworksRuleOutput> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<KiteworksRuleOutput> outputs) {
        this.outputs = outputs;
    }

    public List<KiteworksRule> getRules() {
        return rules;
    }

    public void setRules(List<KiteworksRule> rules) {
        this.rules = rules;
    }

    // Links every rule column to its input and output by id
    public void update() {
        // If any of the three lists is missing, nothing is linked and columns keep whatever input
        // and output they already had.
        if (this.inputs == null || this.outputs == null || this.rules == null) {
            return;
        }

        // Collectors.toMap throws IllegalStateException if two inputs share an id, so ids must be
        // unique within each list; the same holds for outputs below.
        Map<String, KiteworksRuleInput> inputIdToInput =
                inputs.stream().collect(Collectors.toMap(KiteworksRuleInput::getId, Function.identity()));

        Map<String, KiteworksRuleOutput> outputIdToOutput =
                outputs.stream().collect(Collectors.toMap(KiteworksRuleOutput::getId, Function.identity()));

        rules.forEach(rule -> rule.getColumns().forEach(column -> {
            // An id with no matching entry sets the link to null rather than failing.
            column.setInput(inputIdToInput.get(column.getInputId()));
            column.setOutput(outputIdToOutput.get(column.getOutputId()));
        }));
    }

    @JsonIgnore
    public static KiteworksRulesSet fromFile(File file) throws IOException {
        KiteworksRulesSet kiteworksRulesSet = new ObjectMapper().readValue(file, KiteworksRulesSet.class);
        kiteworksRulesSet.update();
        return kiteworksRulesSet;
    }
}
