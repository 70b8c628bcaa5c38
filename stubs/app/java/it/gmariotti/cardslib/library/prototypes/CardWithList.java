/*
 * Stand-in for the cardslib card with a list (cardslib is not served from Maven Central):
 * initCardHeader() gives the header, initCard() initialises, initChildren() gives the rows,
 * getChildLayoutId() the row layout, setupChildView(ListObject, View) binds a row, init() builds
 * the card.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
	/** A row of the list. */
	public interface ListObject {
	}

	/** Told when a row is tapped. */
	public interface OnItemClickListener {
		void onItemClick(ListObject item);
	}

	/** A row that belongs to a card and may have a tap listener. */
	public static class DefaultListObject implements ListObject {
		protected final Card card;
		private OnItemClickListener listener;

		public DefaultListObject(Card card) {
			this.card = card;
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}

		public OnItemClickListener getListener() {
			return listener;
		}
	}

	private CardHeader header;
	private List<ListObject> items;
	private boolean useProgressBar;

	public CardWithList(Context context) {
		super(context);
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract int getChildLayoutId();

	public abstract View setupChildView(ListObject item, View view);

	/**
	 * Stored only; cardslib can show a progress bar in place of the list, this stub never does.
	 */
	protected void setUseProgressBar(boolean useProgressBar) {
		this.useProgressBar = useProgressBar;
	}

	public void init() {
		header = initCardHeader();
		initCard();
		items = initChildren();
	}

	public CardHeader getHeader() {
		return header;
	}

	public List<ListObject> getItems() {
		return items;
	}
}
