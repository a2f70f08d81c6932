/*
 * Mutable holder for one anomalous time slot: its time, actual and expected values, optional score
 * and threshold arrays, min/max thresholds and an extra description. Every field starts as null,
 * and the constructors fill in only the time, or the time with the actual and expected values. The
 * stop algorithm creates one with the last entry's time, an actual value of 0 and the smallest
 * earlier positive value as the expected value.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

/**
 * Holds slot data about specific anomaly detection
 */
public class YaooAlgorithmAnomalySlotData {

    /**
     * Slot timestamp; in the stop algorithm it is the time of the last entry, or a synthesized
     * slot start when that slot has no data.
     */
    protected Long slotTime = null;

    protected Float actualVal = null;

    /**
     * What the slot should have held; for example, for earlier values 5, 3 and 7 the stop
     * algorithm stores 3.
     */
    protected Float expectedVal = null;

    /**
     * No length is enforced, and the getters hand back the stored array itself, so changes made by
     * callers are visible here.
     */
    protected Float scoresVal[] = null;

    protected Float thresholdsVal[] = null;

    protected Float minThresholdVal = null;

    protected Float maxThresholdVal = null;

    protected String extraDesc = null;

    public YaooAlgorithmAnomalySlotData(){}

    public YaooAlgorithmAnomalySlotData(Long slotTime){
        this.slotTime = slotTime;
    }

    /**
     * Fields not set here remain null until their setters are called.
     */
    public YaooAlgorithmAnomalySlotData(Long slotTime, Float actualVal, Float expectedVal){
        this.slotTime = slotTime;
        this.actualVal = actualVal;
        this.expectedVal = expectedVal;
    }

    public Long getSlotTime() {
        return slotTime;
    }

    public void setSlotTime(Long slotTime) {
        this.slotTime = slotTime;
    }

    public Float getActualVal() {
        return actualVal;
    }

    public void setActualVal(Float actualVal) {
        this.actualVal = actualVal;
    }

    public Float getExpectedVal() {
        return expectedVal;
    }

    public void setExpectedVal(Float expectedVal) {
        this.expectedVal = expectedVal;
    }

    public String getExtraDesc() {
        return extraDesc;
    }

    public void setExtraDesc(String extraDesc) {
        this.extraDesc = extraDesc;
    }

    public Float getMinThresholdVal() {
        return minThresholdVal;
    }

    public void setMinThresholdVal(Float minThresholdVal) {
        this.minThresholdVal = minThresholdVal;
    }

    public Float getMaxThresholdVal() {
        return maxThresholdVal;
    }

    public void setMaxThresholdVal(Float maxThresholdVal) {
        this.maxThresholdVal = maxThresholdVal;
    }

    public Float[] getScoresVal() {
        return scoresVal;
    }

    public void setScoresVal(Float[] scoresVal) {
        this.scoresVal = scoresVal;
    }

    public Float[] getThresholdsVal() {
        return thresholdsVal;
    }

    public void setThresholdsVal(Float[] thresholdsVal) {
        this.thresholdsVal = thresholdsVal;
    }
}
