/*
 * Runs Olympic forecasting on the first series of the request, then checks that series against the
 * forecast with two EGADS detectors, extreme low density and DBSCAN. Both detectors compare the
 * same observed data with the same predicted sequence. Their intervals are concatenated,
 * low-density ones first, into one AnomalyAlgorithmResult named after this function. Any exception
 * is printed and swallowed, so the caller may get a response with no algorithm result set.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmFunction;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.models.adm.DBScanModel;
import com.yahoo.egads.models.adm.ExtremeLowDensityModel;
import com.yahoo.egads.models.tsmm.OlympicModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class YahooAnomalyExtremeLogAlgorithm extends YahooAnomalyAlgorithmFunction 
{
    
    @Override
    public YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception 
    {
        YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();
        try {
            // The configured properties are copied first, so the four fixed values set next
            // override any configured value for those keys in this copy only.
            Properties p = new Properties();
            p.putAll(this.getProp());
            p.setProperty("MAX_ANOMALY_TIME_AGO","999999999");
            p.setProperty("NUM_WEEKS", "9");
            p.setProperty("NUM_TO_DROP", "7");
            p.setProperty("THRESHOLD", "mapee#100,mase#10");
            
            ArrayList<TimeSeries> actual_metric = request.getActual_metric();

            OlympicModel model = new OlympicModel(p);            
            // Only the first series is used; an empty list throws here and ends in the catch
            // block.
            model.train(actual_metric.get(0).data);
            // The sequence spans the series' first to last time, and the model fills it with
            // predictions, so the detectors below read it as the expected values.
            TimeSeries.DataSequence sequence =new TimeSeries.DataSequence(actual_metric.get(0).startTime(),actual_metric.get(0).lastTime(),600L); 
            sequence.setLogicalIndices(actual_metric.get(0).startTime(), actual_metric.get(0).minimumPeriod());
            model.predict(sequence);

            ExtremeLowDensityModel bcm = new ExtremeLowDensityModel(p);
            DBScanModel dbs = new DBScanModel(p);
                        
            Anomaly.IntervalSequence anomalieseld = bcm.detect(actual_metric.get(0).data, sequence);
            // DBScanModel is tuned on the observed data and the prediction before it detects; the
            // low-density model is used untuned.
            dbs.tune(actual_metric.get(0).data, sequence, null);
            Anomaly.IntervalSequence anomaliesdb = dbs.detect(actual_metric.get(0).data, sequence);
                
            AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
            algoResult.setName(this.getName());
            ArrayList<Anomaly.Interval> intervals = new ArrayList<Anomaly.Interval>();
            for (Iterator iterator = anomalieseld.iterator(); iterator.hasNext();) {
                 intervals.add((Anomaly.Interval) iterator.next());
            }
            for (Iterator iterator = anomaliesdb.iterator(); iterator.hasNext();) {
                 intervals.add((Anomaly.Interval) iterator.next());
            }
            for (Iterator iterator = intervals.iterator(); iterator.hasNext();) {
                 Anomaly.Interval interval = (Anomaly.Interval) iterator.next();
                 System.out.println("interval = "+interval.toString());
                 AnomalySingleResult singleResult = new AnomalySingleResult();
                 singleResult.setTime(interval.utime);
                 // The actual value passes through float before widening to Double, so it carries
                 // float precision.
                 singleResult.setValues(new Object[]{new Double(interval.actualVal.floatValue())});                 
                 
                 // The expected value is written into the description text unchanged.
                 String desc = "value is out of threshold "+interval.expectedVal;
                 singleResult.setDesc(desc);                 
                 algoResult.addResult(singleResult);
            }
            result.setAlgorithmResult(algoResult);
                        
            // These diagnostics print only when every step above succeeded.
            System.out.println("size1 = "+actual_metric.get(0).size());
            System.out.println("minimumPeriod1 = "+actual_metric.get(0).minimumPeriod());
            System.out.println("mostFrequentPeriod 1= "+actual_metric.get(0).mostFrequentPeriod());

        }catch (Exception e) {
            e.printStackTrace();
        }        
        
        return result;
    }
    
}
