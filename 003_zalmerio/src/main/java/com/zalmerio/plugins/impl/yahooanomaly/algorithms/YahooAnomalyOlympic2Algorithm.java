/*
 * At init, sets MODEL_START in the algorithm info properties to epoch milliseconds as a decimal
 * string, only when the info and its properties are non-null; everything else comes from
 * YahooAnomalyDefaultAlgorithm.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

public class YahooAnomalyOlympic2Algorithm extends YahooAnomalyDefaultAlgorithm
{

    @Override
    public void init() throws Exception 
    {
        if(algorithmInfo!=null && algorithmInfo.getProp()!=null) {
            // model starts one week ago
            long dt = System.currentTimeMillis()-604800000L;
            algorithmInfo.getProp().setProperty("MODEL_START",String.valueOf(dt));
        }
    }    
}
