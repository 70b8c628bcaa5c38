/*
 * Searches the iTunes podcast catalog for the typed text and lets the user add or remove each
 * result as a feed module. The search button and the keyboard's search action both hide the soft
 * keyboard and start a SearchTask. The task fills moduleCache from all stored modules keyed by
 * guid, calls the iTunes service, and then builds one SearchResult per result that has a feed URL,
 * marked selected when its cached module is added. Tapping a row flips its selected flag and runs
 * ToggleModuleTask, which updates or creates the module and feed in dataManager and then posts a
 * ModuleChangedEvent.
 */
package com.wellaren.explore;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.appcompat.R;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.wellaren.context.ApplicationContext;
import com.wellaren.core.AppInitializer;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;
import com.wellaren.event.ModuleChangedEvent;
import com.wellaren.helper.StringHelper;
import com.wellaren.itunes.ITunesSearchResponse;
import com.wellaren.itunes.ITunesSearchResult;
import com.wellaren.itunes.ITunesService;
import com.wellaren.task.AsyncLoader;
import com.wellaren.util.ErrorLogger;
import com.wellaren.util.HashHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;
import info.hoang8f.widget.FButton;

import java.util.Hashtable;
import java.util.List;

import retrofit.RestAdapter;

public final class ItunesSearchFragment extends Fragment {
	private ApplicationContext context;

	private ListView resultList;
	private SearchResultAdapter resultAdapter;
	private TextView emptyText;
	private ProgressBar progressBar;
	private FButton searchButton;
	private AutoCompleteTextView searchInput;
	private ProgressDialog progressDialog;

	private List<Module> modules = null;
	private Module module = null;
	private boolean modulesLoaded = false;
	private Hashtable<String, Module> moduleCache;
	private ITunesSearchResponse searchResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get Context
		context = (ApplicationContext) getActivity().getApplicationContext();
		// Initialization is requested before dataManager is read on the next line.
		AppInitializer.initialize(context);
		module = context.dataManager.getCurrentModule();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(2130903143, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyText = (TextView) view.findViewById(2131689690);
		resultList = (ListView) view.findViewById(2131689691);
		progressBar = (ProgressBar) view.findViewById(2131689692);
		searchButton = (FButton) view.findViewById(2131689702);
		searchInput = (AutoCompleteTextView) view.findViewById(2131689701);

		// Each click starts a new SearchTask of its own; the keyboard search action below runs the
		// same two steps.
		OnClickListener searchListener = new View.OnClickListener() {
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

				new SearchTask().execute();

			}
		};

		// The input's text and hint colors follow the theme: "DARK" picks one color pair and any
		// other value picks the other.
		if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			searchInput.setTextColor(getActivity().getResources().getColor(2131624509));
			searchInput.setHintTextColor(getActivity().getResources().getColor(2131624101));
		} else {
			searchInput.setTextColor(getActivity().getResources().getColor(2131623971));
			searchInput.setHintTextColor(getActivity().getResources().getColor(2131624033));
		}

		searchButton.setOnClickListener(searchListener);
		
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the search action starts a search; other editor actions fall through
		        // unchanged.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

					new SearchTask().execute();
		        }
		        // Returning false leaves the action unconsumed, so the editor's default handling
		        // still runs, even after a search has started.
		        return false;
		    }
		});

		resultList.setCacheColorHint(Color.TRANSPARENT);
		// The adapter is created here but attached to the list only in SearchTask.onPostExecute,
		// so the list has no adapter until the first search finishes.
		resultAdapter = new SearchResultAdapter(context);
		resultList.setDividerHeight(0);
		resultList.setOnItemClickListener(itemClickListener);

		context.tracker.trackPage("ExploreSource");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * The SearchResult is flipped in place, so notifyDataSetChanged redraws the checkbox at once
	 * while ToggleModuleTask writes the new state in the background.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Get the item at the selected position
			SearchResult searchResult = (SearchResult) parent.getItemAtPosition(position);

			// Toggle value
			searchResult.selected = !searchResult.selected;
			modulesLoaded = true;

			// Save value to DB
			new ToggleModuleTask(searchResult).execute();

			// Notify Data Set Changed
			resultAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Set to false by each SearchTask's onPreExecute and to true once that task has filled the
	 * adapter.
	 */
	private boolean searchDone = false;

	/**
	 * Runs one search: onPreExecute clears the previous results and shows a cancelable spinner
	 * dialog, doInBackground fetches, and onPostExecute fills and attaches the list.
	 */
	final class SearchTask extends AsyncLoader {
		boolean changed = false;

		protected void onPreExecute() {
			super.onPreExecute();
			resultAdapter.clear();
			resultAdapter.notifyDataSetChanged();
			searchDone = false;

			// A failure while building or showing the dialog is only logged; the search still runs
			// without it.
			try {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getString(2131165483));
				progressDialog.show();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		protected Object doInBackground() {
			// Clearing first means a failed call below cannot leave results from an earlier search
			// behind.
			searchResponse = null;
			try {
				// Cache modules
				if (moduleCache == null) {
					moduleCache = new Hashtable<String, Module>();
				} else {
					moduleCache.clear();
				}
				List<Module> modules = context.dataManager.getModules();
				for (Module module : modules) {
					moduleCache.put(module.getGuid(), module);
				}

				// set up RestAdapter
				RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(context.settings.getItunesEndpoint()).build();
				ITunesService service = restAdapter.create(ITunesService.class);
				// The query is trimmed. An exception here leaves searchResponse null, so no results
				// are shown.
				searchResponse = service.search("podcast", searchInput.getText().toString().trim());

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				// The task can finish after the fragment has left its activity. Touching views at
				// that point would fail, so the method dismisses the dialog and returns early.
				if (!isAdded()) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					return;
				}

				// A null or empty response still attaches the adapter and sets searchDone, which
				// leaves an empty list.
				if (!searchDone) {
					if (searchResponse != null && searchResponse.getResults() != null
							&& searchResponse.getResults().size() > 0) {
						for (int i = 0; i < searchResponse.getResults().size(); i++) {
							ITunesSearchResult iResult = searchResponse.getResults().get(i);
							String link = iResult.getFeedUrl();
							// A result without a feed URL can't be added as a feed, so it is
							// skipped.
							if (link == null) {
								continue;
							}
							// The guid is the hash of the feed URL's bytes. ToggleModuleTask
							// stores this same value as the module and feed guid, which is how a
							// result matches an existing module.
							String guid = HashHelper.hashBytes(link.getBytes());
							boolean added = false;
							// A guid with no cached module means nothing is stored for this feed
							// yet, so the row starts unselected.
							if (moduleCache.containsKey(guid)) {
								added = moduleCache.get(guid).getIsAdded();
							}
							// Artwork falls back by size in the order 100, 60, 30, then 600; for
							// example, a result with only the 600 URL uses that one. If all four
							// are null, artworkUrl stays null and the adapter shows its
							// placeholder image.
							String artworkUrl = iResult.getArtworkUrl100();
							if (artworkUrl == null) {
								artworkUrl = iResult.getArtworkUrl60();
							}
							if (artworkUrl == null) {
								artworkUrl = iResult.getArtworkUrl30();
							}
							if (artworkUrl == null) {
								artworkUrl = iResult.getArtworkUrl600();
							}

							SearchResult searchResult = new SearchResult(link, iResult.getCollectionName(), artworkUrl,
									guid, added);
							resultAdapter.add(searchResult);
						}
					}

					// The adapter is attached only after it has been filled for this search.
					resultList.setAdapter(resultAdapter);
					searchDone = true;
				}

				if (changed) {
					resultAdapter.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// The dialog is dismissed in its own try, so an error while filling the list still
			// closes it.
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

		}
	}

	/**
	 * Writes one row's selected state. If any module has the row's guid, every such module gets
	 * its added flag set to selected. Otherwise a new module and feed are created, but only when
	 * selected is true, so deselecting a result with no module writes nothing.
	 */
	private final class ToggleModuleTask extends AsyncLoader {

		private SearchResult result;

		public ToggleModuleTask(SearchResult result) {
			super();
			this.result = result;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Object doInBackground() {

			List<Module> modules = context.dataManager.getModulesByGuid(result.guid);

			if (modules.size() > 0) // If module exists then only update
														// IsAdded field
			{
				for (Module module : modules) {
					context.dataManager.setModuleAdded(module.getModuleId(), result.selected);
				}
			} else { // If does not exist, add it new
				if (result.selected) {
					// The new module is a user-created, checkable, explorable feed module, already
					// marked added, with the result's title, artwork URL and guid.
					Module module = new Module();
					module.setType("Feed");
					module.setName(result.title);
					module.setGroupName("CreatedByUser");
					module.setSortOrder(0);
					module.setGuid(result.guid);
					module.setIcon(result.artworkUrl);
					module.setIsCheckable(true);
					module.setIsExplorable(true);
					module.setIsAdded(true);
					module.setIsCreatedByUser(true);

					// Add to db
					context.dataManager.insertModule(module);

					// The feed's moduleId is read from the module after insertModule has run, so
					// the insert must come first.
					Feed feed = new Feed();
					feed.setIsCreatedByUser(true);
					feed.setGuid(result.guid);
					feed.setLink(result.link);
					feed.setModuleId(module.getModuleId());
					feed.setTitle(result.title);
					// Add to db
					context.dataManager.insertFeed(feed);

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// ModuleListFragment reloads its list on this event; the event is posted even when
			// nothing was written.
			EventBus.getDefault().post(new ModuleChangedEvent());
		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * Holds a row's views on the row's tag, so recycled rows skip findViewById.
	 */
	static final class SearchViewHolder {
		TextView title;
		SimpleDraweeView artwork;
		ImageView checkBox;
	}

	public final class SearchResultAdapter extends ArrayAdapter<SearchResult> {
		private Context context;

		public SearchResultAdapter(Context context) {
			super(context, 0);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult result = getItem(position);

			SearchViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(2130903149, null);
				holder = new SearchViewHolder();
				holder.title = (TextView) convertView.findViewById(2131689553);
				holder.artwork = (SimpleDraweeView) convertView.findViewById(2131689552);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
				// Now we set the holder to the converterView.
				convertView.setTag(holder);
			} else {
				// Here, as the converterView is not null, we use the holder.
				holder = (SearchViewHolder) convertView.getTag();
			}

			// A URL that fails to parse falls back to the placeholder image, and a null URL uses
			// the placeholder directly.
			if (holder.artwork != null) {
				if (result.artworkUrl != null) {
					try {
						Uri uri = Uri.parse(result.artworkUrl);
						holder.artwork.setImageURI(uri);
					} catch (Exception ex) {
						ErrorLogger.log(ex);
						holder.artwork.setImageResource(2130837744);
					}
				} else {
					holder.artwork.setImageResource(2130837744);
				}
			}

			holder.title.setText(StringHelper.toDisplayText(context, result.title));
			// The fragment's context is named explicitly because this adapter's own context field
			// shadows it.
			if (ItunesSearchFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				holder.title.setTextColor(getResources().getColor(2131624132));
			} else {
				holder.title.setTextColor(getResources().getColor(2131624133));
			}

			// A selected row shows the checked image with a partly transparent blue tint; an
			// unselected row shows the unchecked image in gray.
			if (result.selected) {
				holder.checkBox.setImageResource(2130837757);
				holder.checkBox.setColorFilter(Color.argb(200, 60, 178, 239));
			} else {
				holder.checkBox.setImageResource(2130837758);
				holder.checkBox.setColorFilter(Color.argb(200, 200, 200, 200));
			}

			return convertView;
		}

	}

	/**
	 * One row of the results list. guid is derived from link, and selected mirrors the module's
	 * IsAdded flag.
	 */
	public final class SearchResult {

		public String title;
		public String guid;
		public String link;
		public String artworkUrl;
		public boolean selected;

		/**
		 * The arguments come in a different order from the fields: link first, then title,
		 * artwork, guid and selected.
		 */
		public SearchResult(String link, String title, String artworkUrl, String guid, boolean selected) {
			this.guid = guid;
			this.link = link;
			this.title = title;
			this.artworkUrl = artworkUrl;
			this.selected = selected;
		}
	}
}
