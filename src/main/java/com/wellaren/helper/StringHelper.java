package com.wellaren.helper;

import android.content.Context;
import android.text.Html;

public final class StringHelper {
	/**
	 * Turns stored text, which may hold HTML entities or tags, into plain display text.
	 */
	public static String toDisplayText(Context context, String text) {
		// null gives "", so a row never shows "null".
		if (text == null) {
			return "";
		}
		// trim drops the line breaks that block tags leave at the ends of the text.
		return Html.fromHtml(text).toString().trim();
	}
}
