/*
 * Holds one rule column as an input object, an output object and two string ids, all changed
 * through setters. Any of the four may stay null: the no-argument constructor sets none of them,
 * and the one-argument constructor sets only the output.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.rule;

import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.input.KiteworksRuleInput;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.KiteworksRuleOutput;

public class KiteworksRuleColumn
{
	protected KiteworksRuleInput input;
	protected KiteworksRuleOutput output;
	/**
	 * The ids are stored apart from the objects, and no method here keeps them in step. Setting
	 * input or output leaves inputId and outputId as they were.
	 */
	protected String inputId;
	protected String outputId;

	public KiteworksRuleColumn() {
	}

	public KiteworksRuleColumn(final KiteworksRuleOutput output) {
		this.output = output;
	}

	public KiteworksRuleColumn(final KiteworksRuleInput input, final KiteworksRuleOutput output) {
		this.input = input;
		this.output = output;
	}

	public KiteworksRuleInput getInput() {
		return input;
	}

	public void setInput(final KiteworksRuleInput input) {
		this.input = input;
	}

	public KiteworksRuleOutput getOutput() {
		return output;
	}

	public void setOutput(final KiteworksRuleOutput output) {
		this.output = output;
	}

	public String getInputId() {
		return inputId;
	}

	public void setInputId(final String inputId) {
		this.inputId = inputId;
	}

	public String getOutputId() {
		return outputId;
	}

	public void setOutputId(final String outputId) {
		this.outputId = outputId;
	}
}
