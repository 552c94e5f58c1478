package com.apptimize;

/**
 * Thrown when config properties are invalid
 */
public class ConfigException extends Exception {

	public ConfigException(String message) {
		super(message);
	}
}
