package com.zalmerio.plugins.common.interfaces.functions.complex;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * Describes a complex function's type and columns, and creates the ComplexFunction instances that
 * do the work.
 */
public interface ComplexFunctionOperation extends PluginSubpart {
    public ComplexFunctionType getFunctionType();

    public String[] getOutputColumns();

    public String[] getInputColumns();

    public void updateParameters(String parameters) throws Exception;

    // create an instance of the ComplexFunction, that implemented the actual functionality
    public ComplexFunction createFunction() throws Exception;

    public String getName();
}
