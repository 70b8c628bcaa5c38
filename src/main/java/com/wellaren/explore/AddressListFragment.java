/*
 * Shows the stored modules of the type given by a subclass and adds new ones from a typed address.
 * reload runs when the view is created and on each ModuleChangedEvent. It fetches the modules of
 * this type in the background, keeps them in modules and shows their display names, so a tapped
 * position indexes that same list. add hashes the address into a guid, then stores a Module off
 * the main thread, plus a Feed when the type is "Feed". It then posts ModuleChangedEvent, which
 * sends this list and any other registered list back through reload. The fragment is registered on
 * the EventBus from onCreate until onDestroy.
 */
package com.wellaren.explore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;
import com.wellaren.event.ModuleChangedEvent;
import com.wellaren.helper.StringHelper;
import com.wellaren.task.AsyncLoader;
import com.wellaren.task.ListLoader;
import com.wellaren.util.HashHelper;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The stored modules of one type, and a field to add one by its address. A module is stored the
 * way ItunesSearchFragment stores a podcast: guid from the address, and for a
 * feed a Feed row beside it.
 */
public abstract class AddressListFragment extends Fragment {
	protected ApplicationContext context;
	private final String type;
	private EditText addressInput;
	/**
	 * reload replaces this on the worker thread and a row tap reads it on the main thread, hence
	 * volatile.
	 */
	private volatile List<Module> modules = new ArrayList<Module>();

	protected AddressListFragment(String type) {
		this.type = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (ApplicationContext) getActivity().getApplicationContext();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_address_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addressInput = (EditText) view.findViewById(R.id.address_input);
		// Any type other than "Forum" gets the feed hint.
		addressInput.setHint(type.equals("Forum") ? R.string.forum_address_hint : R.string.feed_address_hint);
		view.findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});
		((AdapterView<?>) view.findViewById(R.id.list_view)).setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
						onModuleClick(modules.get(position));
					}
				});
		reload();
	}

	protected void onModuleClick(Module module) {
	}

	public void onEventMainThread(ModuleChangedEvent event) {
		reload();
	}

	private void reload() {
		// An event can arrive before the view exists or after it is gone. ListLoader needs a root
		// view, so nothing is loaded in that case.
		if (getView() == null) {
			return;
		}
		new ListLoader(getView()) {
			@Override
			protected List<?> load() {
				List<String> names = new ArrayList<String>();
				// Assigned before the names are built, in the same order, so row position N shows
				// and opens modules.get(N).
				modules = context.dataManager.getModulesByType(type);
				for (Module module : modules) {
					names.add(StringHelper.toDisplayText(context, module.getName()));
				}
				return names;
			}
		}.execute();
	}

	private void add() {
		// Trimmed so that input of only spaces counts as empty.
		final String address = addressInput.getText().toString().trim();
		if (address.length() == 0) {
			addressInput.setError(getString(R.string.empty_field_error));
			return;
		}
		addressInput.setError(null);
		addressInput.setText("");
		new AsyncLoader() {
			@Override
			protected Object doInBackground() {
				// The address is hashed with the platform's default charset. The same address
				// always gives the same guid, and that is what the duplicate check below relies
				// on.
				String guid = HashHelper.hashBytes(address.getBytes());
				// A duplicate stores nothing, but onPostExecute still posts the event.
				if (!context.dataManager.getModulesByGuid(guid).isEmpty()) {
					return null;
				}
				Module module = new Module();
				module.setType(type);
				module.setName(address);
				module.setGroupName("CreatedByUser");
				module.setGuid(guid);
				module.setIcon("");
				module.setAddress(address);
				module.setIsCheckable(true);
				module.setIsExplorable(true);
				module.setIsAdded(true);
				module.setIsCreatedByUser(true);
				context.dataManager.insertModule(module);

				// Only feeds get a second row; a forum is stored as the module alone.
				if (type.equals("Feed")) {
					Feed feed = new Feed();
					feed.setIsCreatedByUser(true);
					feed.setGuid(guid);
					feed.setLink(address);
					// Read only after insertModule has run for this module.
					feed.setModuleId(module.getModuleId());
					feed.setTitle(address);
					context.dataManager.insertFeed(feed);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Posted whatever doInBackground did, including for a duplicate or after an
				// exception, so the lists reload in every case.
				EventBus.getDefault().post(new ModuleChangedEvent());
			}
		}.execute();
	}
}
