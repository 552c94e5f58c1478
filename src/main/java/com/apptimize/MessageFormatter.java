package com.apptimize;

/**
 * Builds data store keys and shows them in log lines
 */
public class MessageFormatter {

	/**
	 * @param pattern   key prefix
	 * @param qualifier qualifies the name, or null
	 * @param name      name the key is for
	 * @return key: the prefix, then the qualifier and ':' if given, then the name
	 */
	public static String format(String pattern, String qualifier, String name) {
		return pattern + (qualifier == null ? "" : qualifier + ':') + name;
	}

	public static String formatKey(String key) {
		return "'" + key + "'";
	}
}
