/*
 * Base for the forum list screens. onCreate keeps the application context, onCreateView inflates
 * frag_list, and onViewCreated wires taps on list_view and then calls load. Subclasses fill the
 * list through a ListLoader on that view. Because load runs inside onViewCreated, any subclass
 * field that load reads must be set before super.onViewCreated is called.
 */
package com.wellaren.forum.thread;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.explore.BaseFragment;

/**
 * A forum list of the frag_list layout: loaded when its view is made, with a tap on an item.
 */
abstract class ForumListFragment extends BaseFragment {
	protected ApplicationContext appContext;

	/** Loads the list, with a ListLoader. */
	protected abstract void load();

	protected abstract void onListItemClick(Object item);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((AdapterView<?>) view.findViewById(R.id.list_view)).setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
						// Passes the adapter's own object, not a position, so each subclass casts
						// it to whatever its loader listed.
						onListItemClick(parent.getItemAtPosition(position));
					}
				});
		load();
	}
}
