/*
 * Stand-in for the cardslib card base class (cardslib is not served from Maven Central). It holds
 * the card's context.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
	protected Context mContext;

	public Card(Context context) {
		this.mContext = context;
	}
}
