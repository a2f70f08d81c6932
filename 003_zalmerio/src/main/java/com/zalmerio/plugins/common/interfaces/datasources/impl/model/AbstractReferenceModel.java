/*
 * Mutable holder for a long initial point, an Instant for the last point pulled and an EventThin;
 * although named abstract it is concrete and can be instantiated. Until set, the initial point is
 * 0 and the other two are null.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl.model;

import java.time.Instant;

public class AbstractReferenceModel {

    private long initialPointFromConfig;
    private Instant lastPointPulled;
    private EventThin event;

    public long getInitialPointFromConfig() {
        return initialPointFromConfig;
    }

    public void setInitialPointFromConfig(final long initialPointFromConfig) {
        this.initialPointFromConfig = initialPointFromConfig;
    }

    public EventThin getEvent() {
        return event;
    }

    public void setEvent(final EventThin event) {
        this.event = event;
    }

    public Instant getLastPointPulled() {
        return lastPointPulled;
    }

    public void setLastPointPulled(final Instant lastPointPulled) {
        this.lastPointPulled = lastPointPulled;
    }
}
