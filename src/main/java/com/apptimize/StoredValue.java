package com.apptimize;

/**
 * Value kept in the data store, with its type name
 */
public class StoredValue {

	private final String type;
	private final Object value;
	private final boolean usesDefault;

	/**
	 * @param type        type name, as {@link VariableKeys#typeOf(Class)} gives it
	 * @param value       the value
	 * @param usesDefault whether a reader should take its own default instead
	 */
	public StoredValue(String type, Object value, boolean usesDefault) {
		this.type = type;
		this.value = value;
		this.usesDefault = usesDefault;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public boolean usesDefault() {
		return usesDefault;
	}
}
