/*
 * Stand-in for the cardslib card view (cardslib is not served from Maven Central): it renders the
 * card's header and one row per list item, and delivers row taps to the item's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
	private a_2 card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public a_2 getCard() {
		return card;
	}

	public void setCard(a_2 card) {
		this.card = card;
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (card.getHeader() != null) {
			View header = inflater.inflate(card.getHeader().getLayout(), this, false);
			card.getHeader().a(header);
			addView(header);
		}
		for (final a_2.c_2 item : card.getItems()) {
			View row = card.a(item, inflater.inflate(card.d(), this, false));
			if (item instanceof a_2.a_3) {
				final a_2.d_2 listener = ((a_2.a_3) item).getListener();
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.a(item);
						}
					}
				});
			}
			addView(row);
		}
	}

	/** Replaces the card shown. */
	public void a(a_2 card) {
		setCard(card);
	}
}
