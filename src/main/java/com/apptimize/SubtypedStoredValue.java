package com.apptimize;

/**
 * Stored list or map, with the type name of its elements
 */
public class SubtypedStoredValue extends StoredValue {

	private final String subtype;

	public SubtypedStoredValue(String type, Object value, boolean usesDefault, String subtype) {
		super(type, value, usesDefault);
		this.subtype = subtype;
	}

	public String getSubtype() {
		return subtype;
	}
}
