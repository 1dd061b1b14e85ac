/*
 * Handles an incoming broadcast by saving three things into the default shared preferences: the
 * "referrer" extra, the data URI, and a text dump of all extras. It commits only if something was
 * written, then forwards the same intent to CampaignTrackingReceiver. Each stage has its own try
 * block, so a failure in one still lets the later stages run.
 */
package com.vellelia.game9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Tracks whether any value was put, so that an empty editor is never committed.
		boolean dirty = false;
		try {
			if (intent.hasExtra("referrer")) {
				editor.putString("referrer.google", intent.getStringExtra("referrer"));
				dirty = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String data = intent.getDataString();
			if (data != null) {
				editor.putString("intent.data", data);
				dirty = true;
			}
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Each extra becomes an entry with a type tag; an Integer extra "level" of 3 gives
				// "KEY:level, VALi:3; ".
				StringBuffer buf = new StringBuffer("");
				for (String key: extras.keySet()) {
					Object val = extras.get(key);
					if (val != null) {
						if (val instanceof Integer) {
							buf.append("KEY:");
							buf.append(key);
							buf.append(", VALi:");
							buf.append(extras.getInt(key));
							buf.append("; ");
						} else if (val instanceof Long) {
							buf.append("KEY:");
							buf.append(key);
							buf.append(", VALl:");
							buf.append(extras.getLong(key));
							buf.append("; ");
						} else if (val instanceof Float) {
							buf.append("KEY:");
							buf.append(key);
							buf.append(", VALf:");
							buf.append(extras.getFloat(key));
							buf.append("; ");
						} else if (val instanceof Double) {
							buf.append("KEY:");
							buf.append(key);
							buf.append(", VALd:");
							buf.append(extras.getDouble(key));
							buf.append("; ");
						} else if (val instanceof String) {
							buf.append("KEY:");
							buf.append(key);
							buf.append(", VALs:");
							buf.append(extras.getString(key));
							buf.append("; ");
						} else if (val instanceof Boolean) {
							buf.append("KEY:");
							buf.append(key);
							buf.append(", VALb:");
							buf.append(extras.getBoolean(key));
							buf.append("; ");
						} else {
							// Types other than the six checked above are written with toString.
							buf.append("KEY:");
							buf.append(key);
							buf.append(", VAL:");
							buf.append(val.toString());
							buf.append("; ");
						}
					} else {
						// Null values are still listed, so every key appears in the dump.
						buf.append("KEY:");
						buf.append(key);
						buf.append(", VAL:null; ");
					}
				}
				// Replaces the previous dump; the referrer, when present, is saved both here and
				// under its own key.
				editor.putString("intent.extra", buf.toString());
				dirty = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (dirty) {
			// commit writes synchronously, so the values are stored before the intent is
			// forwarded.
			editor.commit();
		}
		// Forwarding comes last, and its exceptions are only printed.
		try {
			(new CampaignTrackingReceiver()).onReceive(context, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
