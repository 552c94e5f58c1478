package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation of the API methods defined in Apptimize public API
 */
public class ApptimizeClient {

	private static final String logTag = ApptimizeClient.class.getSimpleName();
	private static final String[] messages;

	static {
		(messages = new String[66])[0] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[1] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[2] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[3] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[4] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[5] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[6] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[7] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[8] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[9] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[10] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[11] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[12] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[13] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[14] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[15] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[16] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[17] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[18] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[19] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[20] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[21] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[22] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[23] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[24] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[25] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[26] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[27] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[28] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[29] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[30] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[31] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[32] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[33] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[34] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[35] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[36] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[37] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[38] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[39] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[40] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[41] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[42] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[43] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[44] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[45] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[46] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[47] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[48] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[49] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[50] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[51] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[52] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[53] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[54] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[55] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[56] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[57] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[58] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[59] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[60] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[61] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[62] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[63] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[64] = decode(prepare(""));
		com.apptimize.ApptimizeClient.messages[65] = decode(prepare(""));
	}

	public static String configKey = decode(prepare(""));
	/**
	 * collection of allowed keys for Properties
	 */
	static final Set<String> allowedKeys;

	static {
		Set<String> keys = new HashSet<String>();
		keys.add(decode(prepare("")));
		keys.add(decode(prepare("")));
		keys.add(decode(prepare("")));
		keys.add(decode(prepare("")));
		keys.add(decode(prepare("")));
		keys.add(decode(prepare("")));
		keys.add(decode(prepare("")));
		keys.add(decode(prepare("")));
		allowedKeys = Collections.unmodifiableSet(keys);
	}

	static final Map<String, String> typeAliases;
	static {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put(decode(prepare("")), decode(prepare("")));
		aliases.put(decode(prepare("")), decode(prepare("")));
		aliases.put(decode(prepare("")), decode(prepare("")));
		aliases.put(decode(prepare("")), decode(prepare("")));
		typeAliases = Collections.unmodifiableMap(aliases);
	}

	static final Map<String, String> categoryAliases;
	static {
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put(decode(prepare("")), decode(prepare("")));
		aliases.put(decode(prepare("")), decode(prepare("")));
		aliases.put(decode(prepare("")), decode(prepare("")));
		aliases.put(decode(prepare("")), decode(prepare("")));
		categoryAliases = Collections.unmodifiableMap(aliases);
	}

	/**
	 * datastore managing application state and experiments
	 */
	private final DataStore dataStore;
	/**
	 * store
	 */
	private final Store store;
	/**
	 * experiment manager
	 */
	private final ExperimentManager manager;
	/**
	 * event queue
	 */
	private final EventQueue eventQueue;
	/**
	 * upload event queue
	 */
	private final EventQueue uploadQueue;
	/**
	 * android application context
	 */
	private final Context appContext;
	/**
	 * Apptimize application key
	 */
	private final String apiKey;
	/**
	 * Apptimize options
	 */
	private final ApptimizeOptions options;

	/**
	 * Runs a test method
	 *
	 * @param test           instance of test to run
	 * @param descriptor     run descriptor, containing given test info
	 * @param tag            test tag
	 * @param dataStore      data store instance
	 * @return runtime exception thrown by the test run, or null
	 */
	public static RuntimeException runTestMethod(
			final ApptimizeTest test,
			final TestDescriptor descriptor,
			final String tag,
			final DataStore dataStore
	) {
		final boolean branchFlag = ExperimentManager.branchFlag;
		// default method name
		String methodName = messages[42];
		try {
			// let's try to get run method name from descriptor if not null
			if (descriptor != null) {
				methodName = descriptor.getMethodName();
			}
			Method runMethod;
			try {
				// now, let's find run method in test - the method we're going to execute
				runMethod = test.getClass().getMethod(methodName);
			} catch (NoSuchMethodException e) {
				// if no such method found, try an alternative method name
				runMethod = null;
				String originalMethodName = methodName;
				String newMethodName = null;

				if (methodName.contains(messages[58])) {
					newMethodName = methodName.replace(messages[48], messages[36]);
				} else if (methodName.contains(messages[37])) {
					newMethodName = methodName.replace(messages[46], messages[49]);
					originalMethodName = newMethodName;
				}

				if (newMethodName != null) {
					try {
						runMethod = test.getClass().getMethod(newMethodName);
						methodName = newMethodName;
					} catch (NoSuchMethodException ignore) {
					}
				}
				// if we didn't find run method...
				if (runMethod == null) {
					// log about it
					Log.warn(logTag, messages[38] + originalMethodName + messages[53] + tag + messages[41]);
					methodName = messages[52];
					// call baseline method
					test.baseline();
					return null;
				}
			}

			if (descriptor != null) {
				Log.info(logTag, messages[63] + tag + messages[60] + methodName + messages[64]);
			}

			// verify exceptions thrown by run method - ensure all of them are subtypes of
			// RuntimeException
			for (Class exceptionType : runMethod.getExceptionTypes()) {
				if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
					Log.warn(logTag, messages[65] + methodName + messages[43] + tag + messages[39]);
					methodName = messages[44];
					test.baseline();
					return null;
				}
				if (branchFlag) {
					break;
				}
			}

			if (descriptor != null) {
				if (dataStore != null) {
					dataStore.markAccessed(MessageFormatter.format(messages[51], null, tag));
				}
			}
			try {
				runMethod.invoke(test);
			} catch (IllegalAccessException e) {
				Log.e(logTag, messages[57] + methodName + messages[59] + tag + messages[56], e);
				methodName = messages[47];
				test.baseline();
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) {
					Log.e(logTag, messages[45] + methodName + messages[62] + tag + messages[55], e);
					return (RuntimeException) e.getCause();
				} else {
					Log.e(logTag, messages[35] + methodName + messages[54] + tag + messages[40], e);
				}
			}
		} catch (RuntimeException r) {
			Log.e(logTag, messages[61] + methodName + messages[34] + tag + messages[50], r);
			return r;
		}
		return null;
	}

	/**
	 * Creates instance of Apptimize API client
	 *
	 * @param dataStore       data store instance
	 * @param store           store instance
	 * @param manager         experiment manager instance
	 * @param appContext      android application context
	 * @param apiKey          apptimize application key
	 * @param eventQueue      event queue
	 * @param uploadQueue     upload event queue
	 * @param options         apptimize options
	 */
	public ApptimizeClient(DataStore dataStore, Store store, ExperimentManager manager, Context appContext, String apiKey, EventQueue eventQueue, EventQueue uploadQueue, ApptimizeOptions options) {
		final boolean branchFlag = ExperimentManager.branchFlag;
		this.dataStore = dataStore;
		this.store = store;
		this.manager = manager;
		this.appContext = appContext;
		this.apiKey = apiKey;
		this.eventQueue = eventQueue;
		this.uploadQueue = uploadQueue;
		this.options = options;
		if (branchFlag) {
			Log.branchFlag = (!Log.branchFlag);
		}
	}

	/**
	 * Runs a given test
	 *
	 * @param tag  test tag
	 * @param test instance of test to run
	 * @return runtime exception thrown by the test run, or null
	 */
	public RuntimeException runTest(final String tag, final ApptimizeTest test) {
		TestDescriptor descriptor = null;
		try {
			// get stored data for given test tag
			final StoredValue storedValue = dataStore.getStoredValue(
					MessageFormatter.format(
							messages[6],
							null,
							tag)
			);
			if (storedValue == null) {
				Log.d(logTag, messages[9]
						+ tag
						+ messages[5]);
				if (ExperimentManager.branchFlag) {
					Log.info(logTag, messages[4]
							+ tag
							+ messages[8]);
				}
			} else if (storedValue instanceof TestDescriptor) {
				descriptor = (TestDescriptor) storedValue;
			} else {
				Log.info(logTag, messages[4]
						+ tag
						+ messages[8]);
			}

		} catch (Exception e) {
			Log.severe(logTag, messages[7], e);
			try {
				test.baseline();
			} catch (RuntimeException r) {
				return r;
			}
			return null;
		}
		return runTestMethod(test, descriptor, tag, dataStore);
	}

	/**
	 * Gets DataStore used by API client
	 *
	 * @return data store instance
	 */
	public DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * Gets Store used by API client
	 *
	 * @return store instance
	 */
	public Store getStore() {
		return store;
	}

	/**
	 * Get current session info
	 *
	 * @return session info
	 */
	public SessionInfo getSessionInfo() {
		return manager.getSessionInfo();
	}

	/**
	 * Deletes stored value
	 *
	 * @param name key name
	 */
	public void deleteKey(String name) {
		dataStore.deleteKey(name);
	}

	/**
	 * Records a double value
	 *
	 * @param key   given value key
	 * @param value given value to store
	 */
	public void recordDouble(String key, double value) {
		dataStore.recordDouble(key, value);
	}

	/**
	 * Sets a double value
	 *
	 * @param key      given value key
	 * @param amount given value to store
	 */
	public void setDouble(String key, double amount) {
		dataStore.setDouble(key, amount);
	}

	/**
	 * Tracks event
	 *
	 * @param id   given event id
	 * @param data given event data
	 * @param properties given event properties
	 */
	public void trackEvent(String id, EventData data, Map<String, Object> properties) {
		dataStore.trackEvent(id, data, new HashMap<String, Object>(properties));
	}

	/**
	 * Gets Apptimize variable value
	 *
	 * @param apptimizeVar apptimize variable instance
	 * @return Apptimize variable value
	 */
	public <T> T getVariableValue(ApptimizeVar<T> apptimizeVar) {
		final boolean branchFlag = ExperimentManager.branchFlag;
		// default value of the variable
		T value = VariableKeys.getDefaultValue(apptimizeVar);
		// get variable key
		String key = VariableKeys.getKey(apptimizeVar);
		// let's retrieve stored value for it
		StoredValue storedValue = dataStore.getStoredValue(key);
		// store value returned by experiment, if any
		T experimentValue;

		do {
			// if no stored value is found...
			if (storedValue == null) {
				// log about it
				Log.d(logTag, messages[14]
						+ MessageFormatter.formatKey(key)
						+ messages[13]);
			} else if (!storedValue.getType().equals(VariableKeys.getType(apptimizeVar))) {
				// log about it
				Log.warn(logTag,
						messages[18]
								+ MessageFormatter.formatKey(key)
								+ messages[16]
								+ storedValue.getType()
								+ messages[19]);
				// send error code
				manager.getReporter().report(ErrorCode.TYPE_MISMATCH);
			} else {
				final String subtype = VariableKeys.getSubtype(apptimizeVar);
				// if variable has a subtype...
				if (subtype != null) {
					// if fetched value has no subtype...
					if (!(storedValue instanceof SubtypedStoredValue)) {
						// log about it
						Log.warn(logTag, messages[22]
								+ MessageFormatter.formatKey(key)
								+ messages[17]);
						// send error code
						manager.getReporter().report(ErrorCode.TYPE_MISMATCH);
					} else {
						// if fetched subtype doesn't match our subtype...
						final String fetchedSubtype = ((SubtypedStoredValue) storedValue).getSubtype();
						if (!subtype.equals(fetchedSubtype)) {
							// log about it
							Log.warn(logTag, messages[21]
									+ MessageFormatter.formatKey(key)
									+ messages[24]
									+ fetchedSubtype
									+ messages[20]);
							// send error code
							manager.getReporter().report(ErrorCode.TYPE_MISMATCH);
						} else {
							break;
						}
					}
				} else {
					break;
				}
			}
			// return our default value
			return value;
		} while (false);

		// mark variable as read
		dataStore.markAccessed(key);
		// define what value to return
		if (storedValue.usesDefault() && !branchFlag) {
			experimentValue = value;
		} else {
			experimentValue = (T) storedValue.getValue();
		}
		// log and return
		Log.info(logTag, messages[15]
				+ MessageFormatter.formatKey(key)
				+ messages[23]
				+ experimentValue);
		if (Log.branchFlag) {
			ExperimentManager.branchFlag = (!branchFlag);
		}
		return experimentValue;
	}

	/**
	 * Sets named value
	 *
	 * @param key   given name
	 * @param value given value to store
	 */
	public void setValue(String key, Object value) {
		dataStore.setValue(key, value);
	}

	/**
	 * Sets scoped value (value related to scope it's stored in)
	 *
	 * @param scope scope
	 * @param key   value key
	 * @param value value
	 */
	public void setScopedValue(Scope scope, String key, Object value) {
		dataStore.setScopedValue(scope, key, value);
	}

	/**
	 * Sets multiple scoped values at once
	 *
	 * @param scope     scope
	 * @param newValues new values, stored in map: [key => value]
	 */
	public void setScopedValues(Scope scope, Map<String, Object> newValues) {
		dataStore.setScopedValues(scope, newValues);
	}

	/**
	 * Clears scope's value
	 *
	 * @param scope scope
	 */
	public void clearScope(Scope scope) {
		dataStore.clearScope(scope);
	}

	/**
	 * Gets scoped values
	 *
	 * @param scope scope
	 * @return values map: [key => value]
	 */
	public Map<String, Object> getScopedValues(Scope scope) {
		return dataStore.getScopedValues(scope);
	}

	/**
	 * Gets testInfos for the current app user.
	 *
	 * @return Map between string tags and ApptimizeTestInfo instances.
	 */
	public Map<String, ApptimizeTestInfo> getTestInfos() {
		return dataStore.getTestInfos();
	}

	/**
	 * Gets timed values
	 *
	 * @return timed values
	 */
	public Map<Long, Map<String, Object>> getTimedValues() {
		return dataStore.getTimedValues();
	}

	/**
	 * Gets Apptimize user session id
	 *
	 * @return session id
	 */
	public String getSessionId() {
		return dataStore.getSessionId();
	}

	/**
	 * Sets experiment listener to handle experiment runs
	 *
	 * @param listener experiment listener to be notified on experiment run
	 */
	public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
		dataStore.setExperimentListener(listener);
	}

	/**
	 * Gets android application context
	 *
	 * @return application context
	 */
	public Context getContext() {
		return appContext;
	}

	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Gets apptimize options
	 *
	 * @return apptimize options
	 */
	public ApptimizeOptions getOptions() {
		return options;
	}

	/**
	 * Runs a test using a descriptor built from the given tag and name
	 *
	 * @param test        instance of test to run
	 * @param tag         test tag
	 * @param variantName name passed to the descriptor
	 * @return runtime exception thrown by the test run, or null
	 */
	public RuntimeException runTestVariant(ApptimizeTest test, String tag, String variantName) {
		return runTestMethod(test, new TestDescriptor(tag, variantName, false, null, null), tag, dataStore);
	}

	/**
	 * Validates that every key is allowed and has a value, then trims the values.
	 */
	public static void normalizeProperties(final Properties props) {
		final boolean branchFlag = ExperimentManager.branchFlag;
		// fetch keys and their values, validate that values aren't
		// null and keys are allowed to trim values
		for (Enumeration<?> keyEnum = props.propertyNames(); keyEnum.hasMoreElements(); ) {
			String key = (String) keyEnum.nextElement();
			String value = props.getProperty(key);

			if (value == null || !allowedKeys.contains(key)) {
				throw sneakyThrow(new ConfigException(messages[33] + key));
			}
			// trim value and store
			props.setProperty(key, value.trim());
			if (branchFlag) {
				break;
			}
		}
	}

	/**
	 * Returns the explicit property if present, otherwise the mapped type alias.
	 */
	public static String getMappedType(final Properties props) {
		if (props.containsKey(messages[3])) {
			return props.getProperty(messages[1]);
		} else {
			return lookupMapped(props, messages[2], typeAliases);
		}
	}

	/**
	 * Returns the explicit property if present, otherwise the mapped category alias.
	 */
	public static String getMappedCategory(final Properties props) {
		if (props.containsKey(messages[11])) {
			return props.getProperty(messages[10]);
		} else {
			return lookupMapped(props, messages[12], categoryAliases);
		}
	}

	/**
	 * Get config value from properties
	 * @param props properties instance
	 * @return config value from properties (null if not found)
	 */
	public static String getConfigValue(final Properties props) {
		String configValue = null;
		if (props.containsKey(messages[28])) {
			configValue = props.getProperty(messages[29]);
		}
		return configValue;
	}

	private static String lookupMapped(final Properties props, String key, Map<String, String> mapping) {
		String value = null;

		if (props.containsKey(key)) {
			final String keyValue = props.getProperty(key);
			if (mapping.containsKey(keyValue)) {
				value = mapping.get(keyValue);
			} else {
				throw sneakyThrow(new ConfigException(messages[26] + key + messages[27] + keyValue));
			}
		}
		return value;
	}

	/**
	 * Parses a long property, or returns null if it is absent.
	 */
	public static Long getLongProperty(final Properties props) throws ConfigException {
		final String valueString = props.getProperty(messages[30]);

		if (valueString != null) {
			try {
				return Long.parseLong(valueString);
			} catch (NumberFormatException nfe) {
				throw new ConfigException(messages[31]);
			}
		}
		return null;
	}

	/**
	 * Parses a boolean property, or returns null if it is absent.
	 */
	public static Boolean getBooleanProperty(final Properties props) {
		final String valueString = props.getProperty(messages[32]);

		if (valueString != null) {
			return Boolean.valueOf(valueString);
		} else {
			return null;
		}
	}

	/**
	 * Returns a property value as is.
	 */
	public static String getRawProperty(final Properties props) {
		return props.getProperty(messages[25]);
	}

	public static boolean getEnabledFlag(final Properties props) {
		final String key = messages[0];

		boolean isEnabled = false;
		if (props.getProperty(key) != null) {
			isEnabled = Boolean.valueOf(props.getProperty(key));
		}
		return isEnabled;
	}

	public void flushQueues() {
		this.eventQueue.getHandler().flush();
		this.uploadQueue.getHandler().flush();
	}

	// single-character strings get their only char pre-masked before decoding
	private static char[] prepare(final String s) {
		final char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x65;
		}
		return chars;
	}

	// XOR every char with a key that repeats every five positions
	private static String decode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 41;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 101;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// rethrows without a checked-exception declaration
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
