/*
 * Base for complex function operations that reports the FUNCTION type and keeps input and output
 * column arrays, which stay empty until a subclass fills them, for example via parseColumns.
 * Connection checks and calls report success without doing anything, sendDataRequest yields null
 * and verifyConnection yields false.
 */
package com.zalmerio.plugins.common.interfaces.functions.complex;

import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public abstract class AbstractComplexFunctionOperation extends AbstractSubpart implements ComplexFunctionOperation {
    protected String[] outputColumns = new String[0];
    protected String[] inputColumns = new String[0];

    @Override
    public ComplexFunctionType getFunctionType() {
        return ComplexFunctionType.FUNCTION;
    }

    @Override
    public String[] getOutputColumns() {
        // Returns the stored array itself, so changes made by callers reach this object.
        return this.outputColumns;
    }

    @Override
    public String[] getInputColumns() {
        return this.inputColumns;
    }

    @Override
    public void updateParameters(String parameters) throws Exception {
    }

    protected String[] parseColumns(String text) {
        if (text == null || text.length() == 0) {
            return new String[0];
        }

        // Items are not trimmed and trailing empty items are dropped, so "a, b," gives "a" and "
        // b".
        return text.split(",");
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean connect() {
        return true;
    }

    @Override
    public boolean close() {
        return true;
    }

    @Override
    public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
        return null;
    }

    @Override
    public boolean verifyConnection(ConfigurationDetails confFile) {
        return false;
    }
}
