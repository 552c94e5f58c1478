/*
 * Builds the session info from the data store's session id and its own construction time, and
 * makes the reporter post each error code to the upload queue, where it waits until that queue is
 * flushed.
 */
package com.apptimize;

/**
 * Holds the session info and reports errors to the upload queue
 */
public class ExperimentManager {

	public static boolean branchFlag;

	private final SessionInfo sessionInfo;
	private final Reporter reporter;

	public ExperimentManager(DataStore dataStore, EventQueue uploadQueue) {
		sessionInfo = new SessionInfo(dataStore.getSessionId(), System.currentTimeMillis());
		reporter = uploadQueue.getHandler()::post;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public Reporter getReporter() {
		return reporter;
	}

	public interface Reporter {
		void report(ErrorCode code);
	}
}
