package com.apptimize;

/**
 * Data passed with a tracked event
 */
public class EventData {

	private final Object value;

	public EventData(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
