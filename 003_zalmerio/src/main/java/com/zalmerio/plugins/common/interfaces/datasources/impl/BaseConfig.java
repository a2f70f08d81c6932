/*
 * Plain holder for settings shared by configurations: a map of form values and three time-frame
 * settings, stored exactly as set with no checks or conversion.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl;

import java.util.Map;

/**
 * define base properties for any config.
 *
 */
public class BaseConfig {
    /**
     * The setter stores the caller's map itself, so later changes to that map show through this
     * getter.
     */
    private Map<String, String> formData;
    private long initialTimeFrameForPullingInSeconds;
    /**
     * Kept as raw text; nothing in this class parses or checks it.
     */
    private String timeToGoBack;
    /**
     * Both long fields read 0 until set; the reference fields read null.
     */
    private long validTimeFrameToGoBackInSeconds;

    public Map<String, String> getFormData() {
        return formData;
    }

    public void setFormData(final Map<String, String> formData) {
        this.formData = formData;
    }

    public long getInitialTimeFrameForPullingInSeconds() {
        return initialTimeFrameForPullingInSeconds;
    }

    public void setInitialTimeFrameForPullingInSeconds(final long initialTimeFrameForPullingInSeconds) {
        this.initialTimeFrameForPullingInSeconds = initialTimeFrameForPullingInSeconds;
    }

    public String getTimeToGoBack() {
        return timeToGoBack;
    }

    public void setTimeToGoBack(final String timeToGoBack) {
        this.timeToGoBack = timeToGoBack;
    }

    public long getValidTimeFrameToGoBackInSeconds() {
        return validTimeFrameToGoBackInSeconds;
    }

    public void setValidTimeFrameToGoBackInSeconds(final long validTimeFrameToGoBackInSeconds) {
        this.validTimeFrameToGoBackInSeconds = validTimeFrameToGoBackInSeconds;
    }
}
