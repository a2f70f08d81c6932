/*
 * Adds request settings to AzureConfigObject: call type, base URL, filter, headers, throttle time,
 * auditing start URL and call type, content URL and the activity time attribute name. Each value
 * has a plain getter and setter with no validation or defaults beyond Java's own, so unset strings
 * and headers are null and throttleTime is 0. The fields are protected, so subclasses can read and
 * write them directly without going through the setters.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl;

import com.zalmerio.plugins.impl.azure.ad.pojo.config.AzureConfigObject;

import java.util.Map;

public class InternalConfig extends AzureConfigObject {

    /**
     * Free text; nothing here restricts it to particular values.
     */
    protected String callType;
    protected String baseUrl;
    protected String filter;
    /**
     * Stored by reference, so a caller that changes the map after setHeaders changes these headers
     * too.
     */
    protected Map<String, String> headers;
    /**
     * Stays 0 until set; no unit conversion happens in this class.
     */
    protected long throttleTime;
    protected String startAuditingUrl;
    protected String startAuditingCallType;
    protected String getContentUrl;
    protected String activityTimeAtt;

    public long getThrottleTime() {
        return throttleTime;
    }

    public void setThrottleTime(final long throttleTime) {
        this.throttleTime = throttleTime;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(final String callType) {
        this.callType = callType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(final Map<String, String> headers) {
        this.headers = headers;
    }

    public String getStartAuditingUrl() {
        return startAuditingUrl;
    }

    public void setStartAuditingUrl(final String startAuditingUrl) {
        this.startAuditingUrl = startAuditingUrl;
    }

    public String getStartAuditingCallType() {
        return startAuditingCallType;
    }

    public void setStartAuditingCallType(final String startAuditingCallType) {
        this.startAuditingCallType = startAuditingCallType;
    }

    public String getGetContentUrl() {
        return getContentUrl;
    }

    public void setGetContentUrl(final String getContentUrl) {
        this.getContentUrl = getContentUrl;
    }

    public String getActivityTimeAtt() {
        return activityTimeAtt;
    }

    public void setActivityTimeAtt(final String activityTimeAtt) {
        this.activityTimeAtt = activityTimeAtt;
    }
}
