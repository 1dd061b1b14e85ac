/*
 * Implements EventSink for Android in three ways: it starts activities through the static context,
 * posts messages to the static handler, or casts the context to AndroidLauncher and calls the
 * matching method. Both static fields are shared by every instance and must be set before any
 * call.
 */
package com.vellelia.game9;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class PlatformBridge implements EventSink
{
	static Handler handler;
	static Context context;

	@Override
	public void openUri(String uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			context.startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			// A URI with no activity to open it is only logged and causes no crash.
			Log.w("Warlock Game5", "openUri: Activity Not Found");
		}
	}

	@Override
	public void share(String title, String caption, String text, String url, String tags) {
		Intent msg = new Intent(Intent.ACTION_SEND);
		// A caption prefix is added only when it is non-empty. Null text, url or tags
		// appears as "null".
		if (caption != null && caption.length() > 0) {
			msg.putExtra(Intent.EXTRA_TEXT, caption + " - " + text + " " + url + " " + tags);
		} else {
			msg.putExtra(Intent.EXTRA_TEXT, text + " " + url + " " + tags);
		}
		msg.setType("text/plain");
		try {
			context.startActivity(Intent.createChooser(msg, title));
		} catch (ActivityNotFoundException exception) {
			Log.w("Warlock Game5", "shareUs: Activity Not Found");
		}
	}

	@Override
	public void setEnabled(Boolean enable) {
		// Message codes used here: 1 enables, 0 disables, 3 shows the interstitial, 4 ends.
		handler.sendEmptyMessage(enable ? 1 : 0);
	}

	@Override
	public void showInterstitial() {
		handler.sendEmptyMessage(3);
	}

	@Override
	public void end() {
		handler.sendEmptyMessage(4);
	}

	@Override
	public void beginSection(int section) {
		// The section number is the message code itself, so it shares the code space with 0, 1, 3
		// and 4 above.
		handler.sendEmptyMessage(section);
	}

	@Override
	public void logEvent(int what, int arg1, Object obj) {
		// Carries what, arg1 and obj unchanged to the handler.
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * These four methods need the context to be an AndroidLauncher, or the cast throws.
	 */
	@Override
	public void setTag(String meaning) {
		((AndroidLauncher)context).setTag(meaning);
	}

	@Override
	public void logWith(String name, String key, Object value) {
		((AndroidLauncher)context).logWith(name, key, value);
	}

	@Override
	public void logArgs(String name, String[] keys, Object[] values) {
		((AndroidLauncher)context).logArgs(name, keys, values);
	}

	@Override
	public void close() {
		((AndroidLauncher)context).close();
	}
}
