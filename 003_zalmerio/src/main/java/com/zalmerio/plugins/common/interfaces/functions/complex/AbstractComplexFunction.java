/*
 * Base for complex functions that supplies defaults: a no-op init, no input or output columns, no
 * merging, and serialization that uses the object itself.
 */
package com.zalmerio.plugins.common.interfaces.functions.complex;

import java.io.Serializable;

public abstract class AbstractComplexFunction implements ComplexFunction, Serializable, Cloneable {
    private static final long serialVersionUID = -7100228627246953964L;

    public AbstractComplexFunction() {

    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public String[] getOutputColumns() {
        return new String[0];
    }

    @Override
    public String[] getInputColumns() {
        return new String[0];
    }

    @Override
    public boolean isMerge() {
        return false;
    }

    @Override
    public void mergeFunction(Object functionObject) {

    }

    @Override
    public Serializable getFunctionSerialiaze() throws Exception {
        // The function serves as its own serializable state, and the matching update method
        // ignores what it receives.
        return this;
    }

    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Gives a shallow copy, which Object.clone allows because the class implements Cloneable.
        return super.clone();
    }
}
