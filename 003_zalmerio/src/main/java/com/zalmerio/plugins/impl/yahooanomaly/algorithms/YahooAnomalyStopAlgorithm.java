package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Algorithm for logs stop (Log data Shut down)
 * Reports an anomaly when the last slot drops to zero after a series of positive values.
 */
public class YahooAnomalyStopAlgorithm extends YahooAnomalyDefaultAlgorithm {

	
	protected Properties externalProp;

	/**
	 * Expected data continuity. detectModel only answers requests whose continuity matches it. Set
	 * in buildDataModel, and true when the property is absent.
	 */
	protected boolean continuesData = true;
	
	public Properties getExternalProp() {
		return externalProp;
	}

	public void setExternalProp(Properties externalProp) {
		this.externalProp = externalProp;
	}

	public YahooAnomalyStopAlgorithm() {}

	public void buildDataModel(YahooAnomalyAlgorithmRequest request) throws Exception {
        Properties p = new Properties();
        Properties config = null;
        p.putAll(getProp());
        config = p;
        updateConfiguration(request, p);

        ArrayList<TimeSeries> actual_metric = request.getActual_metric();
        TimeSeries ts = actual_metric.get(0);
		Long period = (long) -1;
        if (config.getProperty("PERIOD") != null) {
            period = new Long(config.getProperty("PERIOD"));
        }

        if (period == (long) 0) {
            if (ts.size() > 1)
                period = ts.data.get(1).time - ts.data.get(0).time;
            else
                period = (long) 1;
        }
		
        continuesData = Boolean.parseBoolean(getProperty("anomalyContinuesData", "true"));

	}


	/**
	 * Checks whether the data stopped: the last slot is zero while the previous
	 * slot and all earlier slots are positive.
	 *
	 * @return the response with the detected anomaly slot, or null if the request's
	 *         data continuity does not match the configured one
	 * @throws Exception
	 */
	public YahooAnomalyAlgorithmResponse detectModel(YahooAnomalyAlgorithmRequest request) throws Exception {
		
		// A mismatch returns null rather than an empty response, and detect passes that null on to
		// its caller.
		if(continuesData!=request.isContinuousData())
			return null;
		
		YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();
        ArrayList<TimeSeries> actual_metric = request.getActual_metric();
        TimeSeries ts = actual_metric.get(0);
		long start = ts.startTime();
        long end = ts.lastTime();

        List anomalyList = new ArrayList();
        List actual = anomalyList;
        AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
        algoResult.setName(this.getName());

        String lastDataStr = "";
        String firstDataStr = "";
        int size = ts.size();
		if(size>0){
			TimeSeries.Entry entry = ts.data.get(size-1);
			lastDataStr = "["+new Date(entry.time)+" , " + entry.value + " , " + entry.logicalIndex+"]";
			entry = ts.data.get(0);
			firstDataStr = "["+new Date(entry.time)+" , " + entry.value + " , " + entry.logicalIndex+"]";
		}
		// Fewer than three entries never report: the last slot, a positive slot before it and at
		// least one earlier slot are needed.
		if(size>2){
			TimeSeries.Entry entry = ts.data.get(size-1);
			// The positivity scan covers every slot before the last. For continuous data with
			// meta, the last two are left out.
			int end2 = size-1;
			if(request.getMeta()!=null && request.isContinuousData()){
				end2 = size-2;
			}
			else if(request.getMeta()!=null && !request.isContinuousData()){
				if(request.getMeta().getDataEndTime()>0 && request.getMeta().getDataStep()>0){
					// Example: data end 1000 and step 100 give a last slot starting at 900. A last
					// entry before 800 is replaced by a zero at 900.
					long startLastSlot = request.getMeta().getDataEndTime() - request.getMeta().getDataStep();
					// no data in the last slot: treat it as a zero value
					if(entry.time < (startLastSlot - request.getMeta().getDataStep())){
						entry = new TimeSeries.Entry(startLastSlot, 0);
					}
				}
			}
			// Only the last value may have been replaced. The slot before it is still read from
			// the series.
			if(entry.value==0 && ts.data.get(size-2).value>0){
				
				// -1 means no minimum yet. Any non-positive slot resets it and stops the scan, so
				// nothing is reported.
				float minValue = -1;
				for(int i=0; i<end2; i++){
					TimeSeries.Entry d = ts.data.get(i);
					if(d.value<=0){
						minValue = -1;
						break;
					}
					if(minValue==-1 || d.value<minValue){
						minValue = d.value;
					}
				}
				
				// The expected value is the smallest scanned value. For example, 5, 3, 7 then 0
				// reports 0 against 3.
				if(minValue>0){
					YaooAlgorithmAnomalySlotData slotData = new YaooAlgorithmAnomalySlotData(entry.time, (float)0, minValue);
					appendAnomalySlotResults(algoResult, Arrays.asList(slotData));
				}
				
			}
		}

        result.setAlgorithmResult(algoResult);

		return result;
	}


    /**
     * Builds the data model and runs the stop detection on the request's time series.
     *
     * @param request the anomaly request holding the time series data
     * @return the detection response; errors are logged
     */
	@Override
    public YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception {
    	
		YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();
        
        try {
        	
            buildDataModel(request);
            // If detectModel returns null, so does detect. On any failure, the empty response
            // built above is returned instead.
            result = detectModel(request);
            
	    }
	    catch(Throwable e){
	    	if (log != null)
	    		log.error("Failed to detect anomaly " + getName(), e);
	    }
	    
	    return result;
    }
	
}
