/*
 * Stand-in for the cardslib card with a list (cardslib is not served from Maven Central), under the
 * names the app calls: a() gives the header, b() initialises, c() gives the rows, d() the row
 * layout, a(c_2, View) binds a row, w() builds the card.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
	/** A row of the list. */
	public interface c_2 {
	}

	/** Told when a row is tapped. */
	public interface d_2 {
		void a(c_2 item);
	}

	/** A row that belongs to a card and may have a tap listener. */
	public static class a_3 implements c_2 {
		protected final b_2 card;
		private d_2 listener;

		public a_3(b_2 card) {
			this.card = card;
		}

		public void a(d_2 listener) {
			this.listener = listener;
		}

		public d_2 getListener() {
			return listener;
		}
	}

	private i header;
	private List<c_2> items;
	private boolean useProgressBar;

	public a_2(Context context) {
		super(context);
	}

	protected abstract i a();

	protected abstract void b();

	protected abstract List<c_2> c();

	public abstract int d();

	public abstract View a(c_2 item, View view);

	protected void a(boolean useProgressBar) {
		this.useProgressBar = useProgressBar;
	}

	public void w() {
		header = a();
		b();
		items = c();
	}

	public i getHeader() {
		return header;
	}

	public List<c_2> getItems() {
		return items;
	}
}
