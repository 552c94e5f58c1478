package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the app's values, tests and session, and posts tracked events to the event queue
 */
public class DataStore {

	/**
	 * Tracked event, as posted to the event queue
	 */
	public record Event(String id, EventData data, Map<String, Object> properties) {
	}

	private final EventQueue eventQueue;
	private final String sessionId = UUID.randomUUID().toString();
	private final Map<String, StoredValue> values = new HashMap<String, StoredValue>();
	private final Map<Long, Map<String, Object>> timedValues = new HashMap<Long, Map<String, Object>>();
	private final Map<Scope, Map<String, Object>> scopedValues = new HashMap<Scope, Map<String, Object>>();
	private Apptimize.OnExperimentRunListener experimentListener;

	public DataStore(EventQueue eventQueue) {
		this.eventQueue = eventQueue;
	}

	public synchronized StoredValue getStoredValue(String key) {
		return values.get(key);
	}

	/**
	 * Stores a StoredValue as it is; any other value typed as a variable of its class is
	 * (a non-empty list or map with the subtype of its first element)
	 */
	public synchronized void setValue(String key, Object value) {
		if (!(value instanceof StoredValue)) {
			final String type = VariableKeys.typeOf(value.getClass());
			Object element = null;
			if (value instanceof List && !((List<?>) value).isEmpty()) {
				element = ((List<?>) value).get(0);
			} else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
				element = ((Map<?, ?>) value).values().iterator().next();
			}
			value = element == null
					? new StoredValue(type, value, false)
					: new SubtypedStoredValue(type, value, false, VariableKeys.typeOf(element.getClass()));
		}
		values.put(key, (StoredValue) value);
	}

	public void setDouble(String key, double amount) {
		setValue(key, amount);
	}

	public synchronized void deleteKey(String key) {
		values.remove(key);
	}

	/**
	 * Tells the experiment listener when the key holds a test
	 */
	public void markAccessed(String key) {
		final StoredValue value = getStoredValue(key);
		final Apptimize.OnExperimentRunListener listener = experimentListener;
		if (value instanceof TestDescriptor && listener != null) {
			listener.onExperimentRun(((TestDescriptor) value).getTag(), ((TestDescriptor) value).getMethodName());
		}
	}

	public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
		experimentListener = listener;
	}

	/**
	 * @return stored tests by tag
	 */
	public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
		Map<String, ApptimizeTestInfo> infos = new HashMap<String, ApptimizeTestInfo>();
		for (StoredValue value : values.values()) {
			if (value instanceof TestDescriptor) {
				infos.put(((TestDescriptor) value).getTag(), (TestDescriptor) value);
			}
		}
		return infos;
	}

	/**
	 * Keeps the value under the time it is recorded, in milliseconds since the epoch
	 */
	public synchronized void recordDouble(String key, double value) {
		timedValues.computeIfAbsent(System.currentTimeMillis(), time -> new HashMap<String, Object>()).put(key, value);
	}

	public synchronized Map<Long, Map<String, Object>> getTimedValues() {
		return new HashMap<Long, Map<String, Object>>(timedValues);
	}

	public void setScopedValue(Scope scope, String key, Object value) {
		setScopedValues(scope, Collections.singletonMap(key, value));
	}

	public synchronized void setScopedValues(Scope scope, Map<String, Object> newValues) {
		scopedValues.computeIfAbsent(scope, s -> new HashMap<String, Object>()).putAll(newValues);
	}

	public synchronized void clearScope(Scope scope) {
		scopedValues.remove(scope);
	}

	public synchronized Map<String, Object> getScopedValues(Scope scope) {
		return new HashMap<String, Object>(scopedValues.getOrDefault(scope, Collections.<String, Object>emptyMap()));
	}

	public void trackEvent(String id, EventData data, Map<String, Object> properties) {
		eventQueue.getHandler().post(new Event(id, data, properties));
	}

	public String getSessionId() {
		return sessionId;
	}
}
