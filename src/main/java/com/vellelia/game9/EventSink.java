package com.vellelia.game9;

public interface EventSink {
	void begin();
	void beginSection(int flags);
	void logEvent(int eventType,int param1,Object param2);
	/**
	 * Takes a boxed Boolean, so callers may pass null as well as true or false.
	 */
	void setEnabled(Boolean enabled);
	void log(String object);
	void logWith(String object, String objectGetHP, Object cow);
	void logFields(String objectGetWorldX, String objectGetCurrentAnimation, String objectGetCurrentFrame, String objectGetCurrentTexture, String objectAnimation);
	void logArgs(String operation, String[] field, Object[] val);
	void end();
	void setTag(String tag);
	void close();}
