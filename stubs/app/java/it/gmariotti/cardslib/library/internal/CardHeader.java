/*
 * Stand-in for the cardslib card header (cardslib is not served from Maven Central): a layout and
 * a title; setupInnerViewElements(View) binds the inflated layout.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
	public String mTitle;
	private final int layout;

	public CardHeader(Context context, int layout) {
		this.layout = layout;
	}

	public int getLayout() {
		return layout;
	}

	public void setupInnerViewElements(View view) {
	}
}
