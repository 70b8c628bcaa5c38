package com.wellaren.task;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.R;

import java.util.List;

/**
 * Loads a list in the background into the list, empty text and progress views of a frag_list
 * layout, one plain text row an item (the item's toString).
 */
public abstract class ListLoader extends AsyncLoader {
	private final View root;

	public ListLoader(View root) {
		this.root = root;
	}

	protected abstract List<?> load();

	@Override
	protected void onPreExecute() {
		// Runs inside execute on the calling thread, before any background work starts.
		root.findViewById(R.id.list_progress).setVisibility(View.VISIBLE);
		root.findViewById(R.id.list_empty).setVisibility(View.GONE);
	}

	@Override
	protected Object doInBackground() {
		return load();
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result, such as a load that threw, shows an empty list with the empty text.
		List<?> items = (List<?>) result;
		ListView list = (ListView) root.findViewById(R.id.list_view);
		// Each row shows the item's toString, so listed types need a readable one.
		list.setAdapter(new ArrayAdapter<Object>(root.getContext(), android.R.layout.simple_list_item_1,
				items == null ? new Object[0] : items.toArray()));
		root.findViewById(R.id.list_progress).setVisibility(View.GONE);
		TextView empty = (TextView) root.findViewById(R.id.list_empty);
		empty.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
