/*
 * Stand-in for the cardslib card base class (cardslib is not served from Maven Central), under the
 * name the app calls. It holds the card's context.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
	protected Context v;

	public b_2(Context context) {
		this.v = context;
	}
}
