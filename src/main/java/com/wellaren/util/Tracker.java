package com.wellaren.util;

import android.util.Log;

/**
 * Counts page views by writing them to the log; no analytics service is used.
 */
public final class Tracker {
	/**
	 * Each call writes one info-level line tagged "Tracker" whose whole message is the page name.
	 */
	public void trackPage(String page) {
		Log.i("Tracker", page);
	}
}
