/*
 * Reads and writes user settings in the private "settings" preferences file. The getters fall back
 * to defaults when a key is absent: the iTunes endpoint and 10 posts per page.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User settings kept in shared preferences.
 */
public final class Settings {
	public static final String ITUNES_ENDPOINT = "ItunesEndpoint";
	public static final String POSTS_PER_PAGE = "PostsPerPage";

	private final SharedPreferences preferences;

	public Settings(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public String getItunesEndpoint() {
		return preferences.getString(ITUNES_ENDPOINT, "https://itunes.apple.com");
	}

	public void setItunesEndpoint(String endpoint) {
		// commit writes synchronously and blocks until the value is stored.
		preferences.edit().putString(ITUNES_ENDPOINT, endpoint).commit();
	}

	public int getPostsPerPage() {
		return preferences.getInt(POSTS_PER_PAGE, 10);
	}
}
