package com.apptimize;

/**
 * Current user session: its id and when it began
 */
public class SessionInfo {

	private final String sessionId;
	private final long startTime;

	public SessionInfo(String sessionId, long startTime) {
		this.sessionId = sessionId;
		this.startTime = startTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @return session start, in milliseconds since the epoch
	 */
	public long getStartTime() {
		return startTime;
	}
}
