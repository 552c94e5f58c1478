package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Data store key, type names and default of a variable
 */
public class VariableKeys {

	/**
	 * Type name of a variable or a stored value: List or Map for any of those, else the simple class name
	 */
	static String typeOf(Class<?> type) {
		if (List.class.isAssignableFrom(type)) {
			type = List.class;
		} else if (Map.class.isAssignableFrom(type)) {
			type = Map.class;
		}
		return type.getSimpleName();
	}

	public static String getKey(ApptimizeVar<?> var) {
		return var.name;
	}

	public static String getType(ApptimizeVar<?> var) {
		return typeOf(var.type);
	}

	public static String getSubtype(ApptimizeVar<?> var) {
		return var.subtype == null ? null : typeOf(var.subtype);
	}

	public static <T> T getDefaultValue(ApptimizeVar<T> var) {
		return var.defaultValue;
	}
}
