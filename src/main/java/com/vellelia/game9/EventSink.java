/*
 * Declares the outward calls the game makes: event logging in three argument shapes, interstitial
 * display, URI opening, sharing, tagging, sections, enabling and closing.
 */
package com.vellelia.game9;

public interface EventSink {
	void showInterstitial();
	void beginSection(int flags);
	void logEvent(int eventType,int param1,Object param2);
	void setEnabled(Boolean enabled);
	void openUri(String uri);
	void logWith(String name, String key, Object value);
	void share(String title, String caption, String text, String url, String tags);
	void logArgs(String name, String[] keys, Object[] values);
	void end();
	void setTag(String tag);
	void close();}
