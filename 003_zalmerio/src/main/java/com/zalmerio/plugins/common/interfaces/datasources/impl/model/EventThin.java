/*
 * Holds an event's id and its time as an Instant; both are null until set.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl.model;

import java.time.Instant;

public class EventThin {

	private String eventId;
	private Instant eventTime;

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public Instant getEventTime() {
		return eventTime;
	}

	public void setEventTime(Instant eventTime) {
		this.eventTime = eventTime;
	}
}
