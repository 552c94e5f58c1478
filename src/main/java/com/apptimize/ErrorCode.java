package com.apptimize;

/**
 * Error codes reported to the upload queue
 */
public enum ErrorCode {
	/**
	 * stored value doesn't match the type or subtype of the variable that reads it
	 */
	TYPE_MISMATCH
}
