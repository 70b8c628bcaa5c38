/*
 * Logs a throwable's text and stack trace at error level under the "Wellaren" tag.
 */
package com.wellaren.util;

import android.util.Log;

public final class ErrorLogger {
	public static void log(Throwable ex) {
		Log.e("Wellaren", ex.toString(), ex);
	}
}
