/*
 * Keeps per-forum values in the private "forum" preferences file. Each key is prefixed with the
 * module id, so forums never share values; module 12's token, for example, lives under
 * "12_AuthToken". Missing values read as null for the token and user agent, and as false for mute.
 * Each write commits synchronously.
 */
package com.wellaren.core.forum;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.api.forum.ForumSession;

/**
 * Per-forum values kept across runs: the sign-in token and user agent, and the mute setting.
 */
public final class ForumPreferences {
	private final SharedPreferences preferences;

	public ForumPreferences(Context context) {
		preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
	}

	public String getAuthToken(ForumSession session) {
		return preferences.getString(session.moduleId + "_AuthToken", null);
	}

	public void setAuthToken(ForumSession session, String value) {
		preferences.edit().putString(session.moduleId + "_AuthToken", value).commit();
	}

	public String getUserAgent(ForumSession session) {
		return preferences.getString(session.moduleId + "_UserAgent", null);
	}

	public void setUserAgent(ForumSession session, String value) {
		preferences.edit().putString(session.moduleId + "_UserAgent", value).commit();
	}

	public boolean isNotifyMuted(long moduleId) {
		return preferences.getBoolean(moduleId + "_NotifyMuted", false);
	}

	public void setNotifyMuted(long moduleId, boolean muted) {
		preferences.edit().putBoolean(moduleId + "_NotifyMuted", muted).commit();
	}
}
