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

import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
	private CardWithList card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public CardWithList getCard() {
		return card;
	}

	public void setCard(CardWithList card) {
		this.card = card;
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (card.getHeader() != null) {
			View header = inflater.inflate(card.getHeader().getLayout(), this, false);
			card.getHeader().setupInnerViewElements(header);
			addView(header);
		}
		for (final CardWithList.ListObject item : card.getItems()) {
			View row = card.setupChildView(item, inflater.inflate(card.getChildLayoutId(), this, false));
			if (item instanceof CardWithList.DefaultListObject) {
				final CardWithList.OnItemClickListener listener = ((CardWithList.DefaultListObject) item).getListener();
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onItemClick(item);
						}
					}
				});
			}
			addView(row);
		}
	}

	/** Replaces the card shown. */
	public void replaceCard(CardWithList card) {
		setCard(card);
	}
}
