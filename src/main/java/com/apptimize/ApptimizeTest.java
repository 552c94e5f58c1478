package com.apptimize;

/**
 * Code experiment: subclasses add public no-argument variant methods beside the baseline
 */
public abstract class ApptimizeTest {

	/**
	 * Runs when no variant is chosen or the chosen one can't be run
	 */
	public abstract void baseline();
}
