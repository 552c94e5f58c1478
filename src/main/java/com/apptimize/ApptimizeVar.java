package com.apptimize;

/**
 * Experiment variable: read with {@link ApptimizeClient#getVariableValue(ApptimizeVar)}
 */
public class ApptimizeVar<T> {

	final String name;
	final Class<?> type;
	final Class<?> subtype;
	final T defaultValue;

	/**
	 * @param name         variable name, also its data store key
	 * @param type         value type
	 * @param subtype      element type of a list, or value type of a map; else null
	 * @param defaultValue value when nothing usable is stored
	 */
	public ApptimizeVar(String name, Class<?> type, Class<?> subtype, T defaultValue) {
		this.name = name;
		this.type = type;
		this.subtype = subtype;
		this.defaultValue = defaultValue;
	}
}
