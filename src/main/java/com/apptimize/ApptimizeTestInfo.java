package com.apptimize;

/**
 * Info on a test the current app user takes part in
 */
public interface ApptimizeTestInfo {

	/**
	 * @return name of the variant the user is in
	 */
	String getVariantName();
}
