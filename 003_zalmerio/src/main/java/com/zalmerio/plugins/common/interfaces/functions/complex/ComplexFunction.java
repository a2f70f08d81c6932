package com.zalmerio.plugins.common.interfaces.functions.complex;

import java.io.Serializable;

/**
 * Per-instance function made by ComplexFunctionOperation.createFunction. clone is declared here so
 * callers holding only this interface can copy an instance.
 */
public interface ComplexFunction {
    public void init() throws Exception;

    public abstract String[] getOutputColumns();

    public abstract String[] getInputColumns();

    public abstract void processEventData(Object[] eventData);

    public abstract void doFinal();

    public abstract Object getFinalData();

    /**
     * @return true if the function aggrgiate can merge
     */
    public boolean isMerge();

    /**
     * @param functionObject other function result. can be cast with the type we return in {@link #getFinalData()}
     */
    public void mergeFunction(Object functionObject);

    public Serializable getFunctionSerialiaze() throws Exception;

    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception;


    public Object clone() throws CloneNotSupportedException ;
}
