/*
 * Runs the EGADS pipeline on the first series of the request, with OlympicModel as forecaster and
 * KSigmaModel as detector, both selected through the TS_MODEL and AD_MODEL properties. The
 * pipeline result is read as a list. Each Anomaly in it is serialised to JSON and parsed back with
 * json-simple, and each interval object becomes one result entry holding its time, actual value
 * and expected value. Results go under the fixed name KS Sigma. Exceptions are printed and
 * swallowed, leaving the response without an algorithm result.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmFunction;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.yahoo.egads.control.ProcessableObject;
import com.yahoo.egads.control.ProcessableObjectFactory;
import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONStringer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class YahooAnomalyKSSigmaAlgorithm extends YahooAnomalyAlgorithmFunction 
{   

    @Override
    public YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception 
    {
        YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();
        try {
            Properties p = new Properties();
            // Reads the inherited prop field directly; the fixed keys below then override it in
            // this copy only.
            p.putAll(prop);
            p.setProperty("MAX_ANOMALY_TIME_AGO","999999999");
            p.setProperty("NUM_WEEKS", "9");
            p.setProperty("NUM_TO_DROP", "7");
            p.setProperty("THRESHOLD", "mapee#100,mase#10");
            p.setProperty("TS_MODEL", "OlympicModel");
            p.setProperty("AD_MODEL", "KSigmaModel");
           
            ArrayList<TimeSeries> actual_metric = request.getActual_metric();

            // Only the first series is processed; the factory builds the model pair from the
            // properties set above.
            ProcessableObject po = ProcessableObjectFactory.create(actual_metric.get(0), p);
            
            po.process();
            Object processed = po.result();
            
            System.out.println("result1 = "+processed);

            // A result that is not a List throws ClassCastException here and ends in the catch
            // block; elements that are not Anomaly are skipped below.
            List actual = (List) processed;
            System.out.println("actual "+actual);
            
            AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
            algoResult.setName("KS Sigma");
            
            for (Object obj : actual) {
                if(obj instanceof Anomaly) {
                    Anomaly data = (Anomaly)obj;
                    
                    // Anomaly fields are reached through their JSON form: toJson writes into the
                    // stringer, and the text is parsed back into a map.
                    JSONStringer stringer =  new JSONStringer();
                    data.toJson(stringer);
                    String s = stringer.toString();
                    System.out.println(s);
                    
                    JSONParser parser = new JSONParser();
                    JSONObject jsonObj = (JSONObject)parser.parse(s);
                    if(jsonObj!=null) {
                        // Only the intervals array is read; an Anomaly whose JSON lacks it adds
                        // nothing.
                        JSONArray arr = (JSONArray)jsonObj.get("intervals");
                        if(arr!=null) {
                            for (Object interval : arr) {
                               if (interval instanceof JSONObject) {
                                    JSONObject intervalObj = (JSONObject)interval;
                                    AnomalySingleResult singleResult = new AnomalySingleResult();
                                    // json-simple yields Long for whole numbers and Double
                                    // otherwise, hence the cast to Number. A missing key leaves
                                    // that part of the entry unset, but the entry is still added.
                                    Number time = (Number)intervalObj.get("utime");
                                    if(time!=null)
                                        singleResult.setTime(time.longValue());
                                    Number value = (Number)intervalObj.get("actualVal");
                                    if(value!=null)
                                        singleResult.setValues(new Object[]{new Double(value.doubleValue())}); 
                                    value = (Number)intervalObj.get("expectedVal");
                                    if(value!=null) {
                                        String desc = "value is out of threshold "+value.doubleValue();
                                        singleResult.setDesc(desc);                 
                                    }
                                    algoResult.addResult(singleResult);
                               }
                            }
                        }
                    }
                }
            }
            result.setAlgorithmResult(algoResult);
            System.out.println("size2 = "+actual_metric.get(0).size());
            System.out.println("minimumPeriod2 = "+actual_metric.get(0).minimumPeriod());
            System.out.println("mostFrequentPeriod 2= "+actual_metric.get(0).mostFrequentPeriod());

        }catch (Exception e) {
            e.printStackTrace();
        }        
        
        return result;
    }    
}
