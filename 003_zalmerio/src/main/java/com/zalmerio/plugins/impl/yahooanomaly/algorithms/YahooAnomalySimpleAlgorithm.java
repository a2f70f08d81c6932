/*
 * Builds EGADS models for the first series of a request and uses them either to detect anomalies
 * or to produce per-point expected values with thresholds. buildDataModel merges the properties,
 * creates the time-series model named by TS_MODEL, and stores the config, a ModelAdapter and an
 * AnomalyDetector in fields. detectModel and forecast read those fields, so buildDataModel must
 * run first on the same instance. detect makes both calls in order and, on any Throwable, logs it
 * and returns an empty response. Model classes for TS_MODEL, AD_MODEL and FORECAST_MODEL are
 * looked up by simple name through reflection in fixed packages.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.zalmerio.plugins.impl.yahooanomaly.forecast.YahooAnomalyForecastModel;
import com.zalmerio.plugins.impl.yahooanomaly.thresholds.YahooAbstractThresholds;
import com.zalmerio.plugins.impl.yahooanomaly.thresholds.YahooKSigmaThresholds;
import com.zalmerio.plugins.impl.yahooanomaly.thresholds.YahooLowDensitySensitivityThresholds;
import com.zalmerio.plugins.impl.yahooanomaly.thresholds.YahooThresholdValues;
import com.yahoo.egads.control.AnomalyDetector;
import com.yahoo.egads.control.ModelAdapter;
import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.models.adm.AnomalyDetectionAbstractModel;
import com.yahoo.egads.models.tsmm.TimeSeriesAbstractModel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class YahooAnomalySimpleAlgorithm extends YahooAnomalyDefaultAlgorithm 
{
    /**
     * Recreated on every buildDataModel call from TS_MODEL; a value given through the setter is
     * overwritten by the next build.
     */
    protected TimeSeriesAbstractModel timeSeriesModel = null;
	protected Properties externalProp;

    protected ModelAdapter ma;
    protected AnomalyDetector ad;
    
    /**
     * Effective properties from the last buildDataModel; while null, detectModel skips the
     * forecast check.
     */
    protected Properties config;

    public Properties getExternalProp() {
		return externalProp;
	}

	public void setExternalProp(Properties externalProp) {
		this.externalProp = externalProp;
	}
    
    public void buildDataModel(YahooAnomalyAlgorithmRequest request) throws Exception {
            // Works on a copy of the configured properties, which updateConfiguration then
            // receives.
            Properties p = new Properties();
            p.putAll(this.getProp());
            updateConfiguration(request,p);
            
    		ArrayList<TimeSeries> actual_metric = request.getActual_metric();

            Properties config = p;
            this.config = config;
            TimeSeries ts = actual_metric.get(0);
            // Throws if TS_MODEL is missing or names no class with a Properties constructor;
            // detect catches and logs this.
            updateSeriesModel(ts, config);
            if(timeSeriesModel!=null) {

                // With futureWindows set but FORECAST_MODEL empty, this returns before building.
                // The adapter and detector fields then keep their prior values, which are null on
                // a new instance; in that case detectModel returns an empty response, or forecast
                // echoes the observed values.
                if(config.getProperty("futureWindows")!=null) {
                    String modelType = config.getProperty("FORECAST_MODEL");
                    if(modelType==null || modelType.length()==0) {
                        return;
                    }
                }
                
                // Models are built and trained only for series with at least two points; otherwise
                // the fields are left as they were.
                if(ts.size()>1) {
                    ma = buildTSModel(timeSeriesModel,ts,config);
                    ad = buildAnomalyModel(ts, config);
                    ma.reset();
                    ma.train();                    
                }
            }
    }
    
    /**
     * Goes to forecast when config has forecast set to true, ignoring case and surrounding spaces.
     * Otherwise it runs detection with the stored adapter and detector, and returns an empty
     * response when either is null.
     */
    public YahooAnomalyAlgorithmResponse detectModel(YahooAnomalyAlgorithmRequest request) throws Exception {
        
        if(config!=null) {
            String property = config.getProperty("forecast", "false").trim();
            if(property.equalsIgnoreCase("true")) {
                return forecast(request);
            }
        }
    	YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();
    	
        if(ma!=null && ad!=null) {
            ArrayList<TimeSeries> actual_metric = request.getActual_metric();
            TimeSeries ts = actual_metric.get(0);
            // The adapter forecasts over the same span as the observed series and may return
            // several sequences.
            ArrayList<TimeSeries.DataSequence> list = ma.forecast(ts.startTime(), ts.lastTime());

            List anomalyList = new ArrayList();
            for (TimeSeries.DataSequence ds : list) {
                // Each sequence resets and retunes the detector, and each pass replaces
                // anomalyList, so the reported anomalies come from the last sequence in the list;
                // an empty list reports none.
                ad.reset();
                ad.tune(ds, null);
                anomalyList = (List)ad.detect(ts, ds);
            }
            
            List actual = anomalyList;
            AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
            algoResult.setName(this.getName());
            
            for (Object obj : actual) {
                if(obj instanceof Anomaly) {
                    Anomaly data = (Anomaly)obj;
                    
                    appendAnomalyResult(algoResult, data);
                }
            }
            result.setAlgorithmResult(algoResult);

        }
        
        return result;
    }
    
    
    
    /**
     * Produces one slot per observed point, pairing its value with an expected value and, when
     * thresholds apply, a min and a max. When futureWindows is set and a forecaster can be built
     * from FORECAST_MODEL, the forecaster predicts. Otherwise the adapter's forecast supplies the
     * expected values. With no adapter, each slot's expected value equals its observed value.
     */
    protected YahooAnomalyAlgorithmResponse forecast(YahooAnomalyAlgorithmRequest request) throws Exception {
        
    
        YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();
        
        if(ma!=null) {

            ArrayList<TimeSeries> actual_metric = request.getActual_metric();
            TimeSeries ts = actual_metric.get(0);
            YahooAnomalyForecastModel forecaster = null;
            
            if(config.getProperty("futureWindows")!=null) {
                forecaster = buildForecastModel(ts,config);
            }
                
            ArrayList<TimeSeries.DataSequence> list = null;
            if(forecaster!=null) {
                // futureWindows must parse as an integer; otherwise NumberFormatException leaves
                // this method and detect logs it.
                int futureWindows = Integer.parseInt(config.getProperty("futureWindows", "0"));

                forecaster.train(ts.data);
                TimeSeries.DataSequence sequence = null;
                long period = forecaster.getPeriod();
                // A forecaster period of -1 falls back to the series' most frequent period when
                // that is positive.
                if(period==-1) {
                    long period1 = ts.mostFrequentPeriod();
                    if(period1>0) {
                        period = period1;
                    }
                }

                // Future slots lie one period apart after the last time: lastTime 10000, period
                // 600 and futureWindows 2 give 10600 and 11200, each with value 0. They are also
                // appended to the request's own data, which the thresholds below receive as the
                // observed series.
                if (period != -1) {
                    sequence = new TimeSeries.DataSequence(ts.startTime(), ts.lastTime(),
                            period);
                    sequence.setLogicalIndices(ts.startTime(), period);

                    TimeSeries.DataSequence data = ts.data;
                    long lastTime = ts.lastTime();
                    for (int i = 0; i < futureWindows; i++) {
                        sequence.add(new TimeSeries.Entry(lastTime + (i + 1) * period, 0f));
                        data.add(new TimeSeries.Entry(lastTime + (i + 1) * period, 0f));
                    }
                } else {
                    // Without a usable period, the sequence takes the observed times and values,
                    // so predict works on the observed timestamps only, with no future slots.
                    sequence = new TimeSeries.DataSequence(ts.data.getTimes(), ts.data.getValues());
                }
                forecaster.predict(sequence);
                list = new ArrayList<TimeSeries.DataSequence>();
                list.add(sequence);
            } else {
                list = ma.forecast(ts.startTime(), ts.lastTime());
            }

            

            AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
            algoResult.setName(this.getName() );

            
            if (list != null && list.size() > 0) {
                TimeSeries.DataSequence entries = list.get(0);

                List<YaooAlgorithmAnomalySlotData> slotsList = new ArrayList<YaooAlgorithmAnomalySlotData>();
                // Threshold types are tried in the listed order. Names other than lowDensity and
                // ksigma, compared ignoring case, give no instance and are dropped; entries are
                // not trimmed, so a space after a comma leaves a name unmatched.
                String thresholdTypeStr = config.getProperty("THRESHOLD_TYPE", "lowDensity,ksigma");
                int ignoreLast = 0;
                // The last points are left out of threshold tuning only on the adapter path, by
                // default 1, while with a forecaster ignoreLast stays 0; a non-numeric value is
                // ignored and keeps 0.
                if (forecaster == null) {
                    try {
                        ignoreLast = Integer.parseInt(config.getProperty("THRESHOLD_IGNORE_LAST", "1"));
                    } catch (Exception ex) {
                    }
                }
                String[] thresholdTypesArr = thresholdTypeStr.split(",");
                
                List<YahooAbstractThresholds> thresholdsList = new ArrayList<YahooAbstractThresholds>();
                for (int i=0;i<thresholdTypesArr.length;i++) {
                    String thresholdType = thresholdTypesArr[i];
                    YahooAbstractThresholds thresholdsInstance = createThresholdsInstance(thresholdType,ts.data,entries,ignoreLast );
                    if(thresholdsInstance!=null)
                        thresholdsList.add(thresholdsInstance);
                }

                
                // Slots pair observed point i with expected point i, and no slot is added once the
                // expected sequence is shorter.
                for (int i = 0; i < ts.size(); i++) {
                    TimeSeries.Entry entry = i < entries.size() ? entries.get(i) : null;

                    if (entry != null) {
                        TimeSeries.Entry tsEntry = ts.data.get(i);
                        YaooAlgorithmAnomalySlotData slotData = new YaooAlgorithmAnomalySlotData(tsEntry.time,
                                tsEntry.value, entry.value);
                        
                        if(!thresholdsList.isEmpty()) {
                            
                            // use the first thresholds that give a finite maximum
                            for (YahooAbstractThresholds thresholds : thresholdsList) {
                                // Each non-null result overwrites min and max, and an infinite max
                                // moves on to the next type. If no type gives a finite max, the
                                // slot keeps the last non-null values; for example, lowDensity's
                                // infinite max remains when ksigma returns null.
                                YahooThresholdValues thresholdValues = thresholds.computeThresholds(tsEntry.value, entry.value);
                                if(thresholdValues!=null) {
                                    slotData.setMinThresholdVal(thresholdValues.getMin());
                                    slotData.setMaxThresholdVal(thresholdValues.getMax());
                                    if(thresholdValues.getMax()!=null && Float.isInfinite(thresholdValues.getMax())) 
                                        continue;                                    
                                    break; 
                                }
                            }
                        }
                        slotsList.add(slotData);
                    }
                }
                
                
                
                appendAnomalySlotResults(algoResult,slotsList);
            }
            
            result.setAlgorithmResult(algoResult);

        } else {
            // Without an adapter, each point becomes a slot whose expected value equals its
            // observed value, with no thresholds.
            ArrayList<TimeSeries> actual_metric = request.getActual_metric();
            AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
            algoResult.setName(this.getName() );
            
            TimeSeries ts = actual_metric.get(0);
            List<YaooAlgorithmAnomalySlotData> slotsList = new ArrayList<YaooAlgorithmAnomalySlotData>();
    
            for (int i = 0; i < ts.size(); i++) {
                TimeSeries.Entry tsEntry = ts.data.get(i);

                if (tsEntry != null) {
                    YaooAlgorithmAnomalySlotData slotData = new YaooAlgorithmAnomalySlotData(tsEntry.time,
                            tsEntry.value, tsEntry.value);
                    slotsList.add(slotData);
                }
            }
            
            
            
            appendAnomalySlotResults(algoResult,slotsList);
            
            result.setAlgorithmResult(algoResult);
            
        }
    
        return result;
    }  
    
    /**
     * Tunes a threshold instance on copies of both series that omit their last ignoreLast points,
     * so 10 points with ignoreLast 1 become the first 9. A series no longer than ignoreLast is
     * used whole. Returns null for an unknown type or when verify fails after tuning.
     */
    protected YahooAbstractThresholds createThresholdsInstance(String thresholdType,TimeSeries.DataSequence observedSeries,TimeSeries.DataSequence expectedSeries,int ignoreLast) {
        YahooAbstractThresholds thresholds = createThresholdsInstance(thresholdType);
        if(thresholds!=null) {
            // Thresholds get the config stored by buildDataModel, so they see the same per-request
            // properties as the models.
            thresholds.setConfig(config);
            TimeSeries.DataSequence newObservedSeries = observedSeries;
            if(ignoreLast>0 && observedSeries.size()>ignoreLast) {
                try {
                    newObservedSeries = new TimeSeries.DataSequence(Arrays.copyOf(observedSeries.getTimes(), observedSeries.getTimes().length-ignoreLast), Arrays.copyOf(observedSeries.getValues(), observedSeries.getValues().length-ignoreLast));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            TimeSeries.DataSequence newExpectedSeries = expectedSeries;
            if(ignoreLast>0 && expectedSeries.size()>ignoreLast) {
                try {
                    newExpectedSeries = new TimeSeries.DataSequence(Arrays.copyOf(expectedSeries.getTimes(), expectedSeries.getTimes().length-ignoreLast), Arrays.copyOf(expectedSeries.getValues(), expectedSeries.getValues().length-ignoreLast));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            
            thresholds.setObservedSeries(newObservedSeries);
            thresholds.setExpectedSeries(newExpectedSeries);
            thresholds.tune();
            boolean verified = thresholds.verify();
            if (!verified) {
                return null;
            }
        }
        
        return thresholds;
    }
    
    protected YahooAbstractThresholds createThresholdsInstance(String thresholdType) {
        YahooAbstractThresholds thresholds = null;
        if(thresholdType.equalsIgnoreCase("lowDensity")) {
            thresholds = new YahooLowDensitySensitivityThresholds();
        } else if(thresholdType.equalsIgnoreCase("ksigma")) {
            thresholds = new YahooKSigmaThresholds();
        }
        return thresholds;
    }
    

    
    @Override
    public YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception {
        YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();
        try {
            buildDataModel(request);
            result = detectModel(request);
        } catch (Throwable e) {
            if (log != null)
                log.error("Failed to detect anomaly " + this.getName(), e);
        }
        return result;
    }
    
    
    /**
     * Loads the class named by TS_MODEL from the EGADS tsmm package and calls its Properties
     * constructor, replacing the stored model.
     */
    protected void updateSeriesModel(TimeSeries ts,Properties config) throws Exception {

        String modelType = config.getProperty("TS_MODEL");
        Class tsModelClass = Class.forName("com.yahoo.egads.models.tsmm."+modelType);
        Constructor constructor = tsModelClass.getConstructor(Properties.class) ;
        timeSeriesModel = (TimeSeriesAbstractModel)constructor.newInstance(config);
    }
    
    private ModelAdapter buildTSModel(TimeSeriesAbstractModel m,TimeSeries ts,Properties config) throws Exception {
        
        ModelAdapter ma = null;
        // Without PERIOD the value is -1. A PERIOD of 0 derives the step from the first two
        // points, so times 1000 and 1600 give 600, and a single point gives 1. Any other number is
        // used as given.
        Long period = -1L;

            if(config.getProperty("PERIOD")!=null) {
                // A non-numeric PERIOD throws NumberFormatException out of buildDataModel.
                period = new Long(config.getProperty("PERIOD"));
            }
            if(period==0) {
                
                if(ts.size()>1) 
                    period = ts.data.get(1).time - ts.data.get(0).time;
                else
                    period = 1L;
            }
            ma = new ModelAdapter(ts,period);
            ma.addModel(m);
        return ma;
    }

    /**
     * Errors here are printed, not thrown: a non-numeric PERIOD returns null, while an unknown
     * AD_MODEL returns a detector with no model added.
     */
    private AnomalyDetector buildAnomalyModel(TimeSeries ts,Properties config) {
        AnomalyDetector ad = null;
        try {
            Long period = -1L;

            if(config.getProperty("PERIOD")!=null) {
                period = new Long(config.getProperty("PERIOD"));
            }
            if(period==0) {
                if(ts.size()>1) 
                    period = ts.data.get(1).time - ts.data.get(0).time;
                else
                    period = 1L;
            }
            ad = new AnomalyDetector(ts,period);
            String modelType = config.getProperty("AD_MODEL");
            Class tsModelClass = Class.forName("com.yahoo.egads.models.adm."+modelType);
            Constructor constructor = tsModelClass.getConstructor(Properties.class) ;
            ad.addModel((AnomalyDetectionAbstractModel)constructor.newInstance(config));

        }catch (Exception e) {
            e.printStackTrace();
        }        
        return ad;
    }
    
    /**
     * Applies the same PERIOD rule as the two builders and is used to configure the forecaster; a
     * non-numeric PERIOD throws to the caller.
     */
    protected Long period(TimeSeries ts,Properties config) {
        Long period = -1L;

        if(config.getProperty("PERIOD")!=null) {
            period = new Long(config.getProperty("PERIOD"));
        }
        if(period==0) {
            
            if(ts.size()>1) 
                period = ts.data.get(1).time - ts.data.get(0).time;
            else
                period = 1L;
        }
        return period;       
    }

    
    
    /**
     * Loads FORECAST_MODEL by simple name from this plugin's forecast package, builds it with the
     * config and gives it the derived period. Any failure is printed and yields null, which makes
     * forecast use the adapter's own forecast instead.
     */
    private YahooAnomalyForecastModel buildForecastModel(TimeSeries ts,Properties config) throws Exception {
        
        YahooAnomalyForecastModel result = null;
        try {
            String modelType = config.getProperty("FORECAST_MODEL");
            if (modelType != null && modelType.length() > 0) {

                Long period = period(ts, config);

                Class tsModelClass = Class.forName("com.zalmerio.plugins.impl.yahooanomaly.forecast." + modelType);
                Constructor constructor = tsModelClass.getConstructor(Properties.class);
                result = (YahooAnomalyForecastModel) constructor.newInstance(config);
                if (result != null) {
                    result.setPeriod(period);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }        

        return result;
    }    

    
    public TimeSeriesAbstractModel getTimeSeriesModel() {
        return timeSeriesModel;
    }

    public void setTimeSeriesModel(TimeSeriesAbstractModel timeSeriesModel) {
        this.timeSeriesModel = timeSeriesModel;
    }
    
}
