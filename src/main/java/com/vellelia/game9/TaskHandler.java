package com.vellelia.game9;

/**
 * Tasks are addressed by the int callId given to start, startAfter and stop.
 */
public interface TaskHandler {
	void start(int callId);
	void startAfter(int callId,long timeNanos);
	void stop(int callId);
	void clear();
	boolean isActive();
}
