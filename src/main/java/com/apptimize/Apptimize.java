package com.apptimize;

/**
 * Public API types
 */
public class Apptimize {

	/**
	 * Notified when an experiment runs
	 */
	public interface OnExperimentRunListener {
		void onExperimentRun(String testTag, String variantName);
	}
}
