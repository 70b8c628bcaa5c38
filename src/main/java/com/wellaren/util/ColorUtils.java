package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
	/**
	 * Returns black or white, whichever reads better over the given colour (YIQ brightness).
	 */
	public static int getContrastColor(int color) {
		// The weights add up to 1000. Pure red gives 255*299/1000 = 76, so white is returned.
		int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		// The cut is half of 255. Brightness 128 or more takes black text.
		return brightness >= 128 ? Color.BLACK : Color.WHITE;
	}
}
