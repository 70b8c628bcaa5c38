/*
 * Exercises the Explore screen of MainActivity. Each test points settings at a fresh ItunesServer
 * in setUp and builds a new activity with start(). It then picks a tab with tab(), reads list
 * texts with rows() and taps rows with click(). Results are checked both on screen and in the
 * app's SQLite store, through dataManager queries and storedAdded. Screen.waitFor idles the main
 * looper between steps, so background loads and writes finish before any assertion. Theme and
 * metadata changes are made before start(), so the activity being built sees them.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.mikepenz.iconics.IconicsDrawable;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.explore.FeedFragment;
import com.wellaren.explore.ForumFragment;
import com.wellaren.explore.ItunesSearchFragment;
import com.wellaren.explore.ModuleListFragment;
import com.wellaren.forum.thread.ModuleFragment;
import com.wellaren.util.HashHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import stubs.ItunesServer;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
	/**
	 * setUp resets these for each test; activity stays null until start() runs.
	 */
	private ApplicationContext app;
	private ItunesServer itunes;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		itunes = new ItunesServer();
		// The endpoint is set before any activity exists, so the Podcasts tab searches against
		// this server.
		app.settings.setItunesEndpoint(itunes.getAddress());
	}

	@After
	public void tearDown() {
		itunes.stop();
	}

	/**
	 * setup() runs create, start and resume, after which the Explore fragment sits in
	 * content_frame.
	 */
	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Shows the Explore tab of the fragment's class and returns its view. */
	private View tab(Class<? extends Fragment> type) throws Exception {
		// The children of the Explore fragment are the tab pages. The index of the matching child
		// in that list is used as the pager position, so the children must be listed in tab order.
		Fragment explore = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		for (Fragment fragment : explore.getChildFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(
						explore.getChildFragmentManager().getFragments().indexOf(fragment));
				// A condition that is already true still idles the main looper once, which lets
				// the page switch and its pending work run.
				Screen.waitFor(() -> true);
				return fragment.getView();
			}
		}
		// Reached when the wanted tab was not created, for example a tab whose exploration flag is
		// off.
		throw new AssertionError(type + " not shown");
	}

	private static List<String> rows(View page) throws Exception {
		// Waiting for an adapter first avoids reading an empty list before a load has attached
		// one. The second wait lets the rows bind.
		Screen.waitFor(() -> ((ListView) page.findViewById(R.id.list_view)).getAdapter() != null);
		Screen.waitFor(() -> true);
		return Screen.texts(page.findViewById(R.id.list_view));
	}

	private static void click(View page, int position) {
		ListView list = (ListView) page.findViewById(R.id.list_view);
		// The position is passed as both position and id. The child index equals the position only
		// while the first row is on screen at child 0, which holds for the short lists used here.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static int resourceOf(ImageView view) {
		// Icons are compared by the resource id the drawable was created from, as Robolectric's
		// shadow records it.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private int storedAdded(String name) {
		Cursor c = app.dataManager.getReadableDatabase().rawQuery(
				"SELECT IsAdded FROM Module WHERE Name = ?", new String[] { name });
		try {
			// Returns -1 when no module has that name, so a missing row never passes a check for 0
			// or 1.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void startShowsExploreTabsUnderToolbarInContrastColour() {
		start();
		PagerSlidingTabStrip strip = (PagerSlidingTabStrip) activity.findViewById(R.id.tabStrip);
		// Only the first four texts are compared, because the strip may hold further shown text
		// views.
		assertEquals(Arrays.asList("Sources", "Feeds", "Podcasts", "Forums"), Screen.texts(strip).subList(0, 4));
		assertEquals(Color.WHITE, strip.getTextColor());
		int[] bar = new int[2], tabs = new int[2];
		activity.findViewById(R.id.toolbar).getLocationOnScreen(bar);
		strip.getLocationOnScreen(tabs);
		// The strip must start at or below the bottom edge of the toolbar. For example, a toolbar
		// at y 24 with height 56 means the strip must start at 80 or lower.
		assertTrue(tabs[1] >= bar[1] + activity.findViewById(R.id.toolbar).getHeight());
	}

	@Test
	public void lightActionBarGetsDarkTabText() {
		// A yellow bar is light, so the strip must use black text. The colour is set before start
		// so the activity reads it when it is built.
		app.themeManager.theme.ActionBarBgColor = "#FFEB3B";
		start();
		assertEquals(Color.BLACK, ((PagerSlidingTabStrip) activity.findViewById(R.id.tabStrip)).getTextColor());
	}

	@Test
	public void onlySourcesTabHidesTheStrip() {
		// With these two flags off, the pager keeps a single page and the strip is hidden, since
		// there is nothing to switch between.
		app.metadata.MetadataSetting.IsAllowExploreFeed = false;
		app.metadata.MetadataSetting.IsAllowExploreForum = false;
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.tabStrip).getVisibility());
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void sourcesTapFlipsAddedAndIsStored() throws Exception {
		start();
		View page = tab(ModuleListFragment.class);
		// A fresh store lists one source, named Explore.
		assertEquals(Arrays.asList("Explore"), rows(page));
		ImageView check = (ImageView) ((ListView) page.findViewById(R.id.list_view)).getChildAt(0)
				.findViewById(android.support.v7.appcompat.R.id.checkbox);
		assertEquals(0x7f0200fd, resourceOf(check));
		click(page, 0);
		// The tap must clear IsAdded in the Module table. Waiting on the stored value, not the
		// icon, makes sure the write has finished before the icon is checked.
		Screen.waitFor(() -> storedAdded("Explore") == 0);
		assertEquals(0x7f0200fe, resourceOf(check));
	}

	@Test
	public void sourceIconsFollowTheirKind() throws Exception {
		String cached = "http://img.example.org/cached.png", missing = "http://img.example.org/missing.png";
		// Each pair is a module type and an icon. The icons are none, a key, an address that is
		// cached, an address that is not cached, and a bare file name.
		String[][] modules = { { "Downloads", null }, { "Feed", "gmd_home" }, { "Feed", cached },
				{ "Feed", missing }, { "Feed", "unknown.png" } };
		for (String[] m : modules) {
			Module module = new Module();
			module.setType(m[0]);
			module.setName(m[0] + " " + m[1]);
			module.setIcon(m[1]);
			app.dataManager.insertModule(module);
		}
		// The cache file is named by the hash of the icon address under cacheDir/files, so the
		// cached address resolves to this 4x4 bitmap.
		File file = new File(new File(app.getCacheDir(), "files"), HashHelper.hashText(cached));
		try (FileOutputStream out = new FileOutputStream(file)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		start();
		View page = tab(ModuleListFragment.class);
		// Six rows: the five inserted modules plus the built-in Explore source.
		assertEquals(6, rows(page).size());
		ListView list = (ListView) page.findViewById(R.id.list_view);
		ImageView[] icons = new ImageView[6];
		// Row 0 is Explore, so icons[1] to icons[5] follow the insertion order of the modules
		// array.
		for (int i = 0; i < 6; i++) {
			icons[i] = (ImageView) list.getChildAt(i).findViewById(0x7f0f0050);
		}
		// the asset download.png is 48 px wide, the cached file 4 px
		assertEquals(48, ((BitmapDrawable) icons[1].getDrawable()).getBitmap().getWidth());
		assertTrue(icons[2].getDrawable() instanceof IconicsDrawable);
		assertEquals(4, ((BitmapDrawable) icons[3].getDrawable()).getBitmap().getWidth());
		// The uncached address and the unknown name each fall back to a drawable resource, checked
		// by its raw id.
		assertEquals(0x7f02016d, resourceOf(icons[4]));
		assertEquals(0x7f0200af, resourceOf(icons[5]));
	}

	@Test
	public void podcastSearchAddsAndRemovesFeedModules() throws Exception {
		start();
		View page = tab(ItunesSearchFragment.class);
		EditText input = (EditText) page.findViewById(R.id.search_input);
		// Spaces around the query do not stop the three matches from coming back.
		input.setText(" science ");
		page.findViewById(R.id.search_button).performClick();
		assertEquals(Arrays.asList("Science Weekly", "Science & Society", "Kitchen Science"), rows(page));

		click(page, 1);
		// A feed added from a search gets the hash of the feed address bytes as its guid. That is
		// how a later tap on the same podcast finds this module again.
		String guid = HashHelper.hashBytes("http://feeds.example.org/science-society.xml".getBytes());
		Screen.waitFor(() -> app.dataManager.getModulesByGuid(guid).size() == 1);
		Module module = app.dataManager.getModulesByGuid(guid).get(0);
		assertEquals("Feed", module.getType());
		assertEquals("http://img.example.org/ss60.png", module.getIcon());
		assertTrue(module.getIsAdded());
		Cursor feed = app.dataManager.getReadableDatabase().rawQuery(
				"SELECT Link FROM Feed WHERE ModuleId = ?", new String[] { String.valueOf(module.getModuleId()) });
		assertTrue(feed.moveToFirst());
		assertEquals("http://feeds.example.org/science-society.xml", feed.getString(0));
		feed.close();
		View sources = tab(ModuleListFragment.class);
		// The new module must appear among the sources and, as the only row, on the Feeds tab.
		Screen.waitFor(() -> Screen.texts(sources.findViewById(R.id.list_view)).contains("Science & Society"));
		View feeds = tab(FeedFragment.class);
		Screen.waitFor(() -> rows(feeds).equals(Arrays.asList("Science & Society")));

		// a new search shows the stored podcast checked; a tap on it removes it
		tab(ItunesSearchFragment.class);
		input.setText("society");
		page.findViewById(R.id.search_button).performClick();
		Screen.waitFor(() -> rows(page).equals(Arrays.asList("Science & Society")));
		ListView list = (ListView) page.findViewById(R.id.list_view);
		// The podcast that is already stored is shown checked, compared by the same raw resource
		// id as the Sources checkbox.
		assertEquals(0x7f0200fd, resourceOf((ImageView) list.getChildAt(0)
				.findViewById(android.support.v7.appcompat.R.id.checkbox)));
		click(page, 0);
		Screen.waitFor(() -> !app.dataManager.getModulesByGuid(guid).get(0).getIsAdded());
		// The tap clears IsAdded but keeps exactly one module row; it neither deletes the module
		// nor stores a second one.
		assertEquals(1, app.dataManager.getModulesByGuid(guid).size());

		// a search that fails shows no results, not the previous search's
		itunes.stop();
		input.setText("science");
		page.findViewById(R.id.search_button).performClick();
		// With the server stopped the search fails. After the latest dialog closes, an empty list
		// proves the earlier results were cleared.
		Screen.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList(), rows(page));
	}

	@Test
	public void feedIsAddedByAddressAndEmptyFieldRefused() throws Exception {
		start();
		View page = tab(FeedFragment.class);
		EditText input = (EditText) page.findViewById(R.id.address_input);
		// With the field empty, the add is refused with the field error and no Feed module is
		// stored.
		page.findViewById(R.id.add_button).performClick();
		assertEquals(activity.getString(R.string.empty_field_error), input.getError());
		assertEquals(0, app.dataManager.getModulesByType("Feed").size());

		input.setText("http://feeds.example.org/own.xml");
		page.findViewById(R.id.add_button).performClick();
		Screen.waitFor(() -> rows(page).equals(Arrays.asList("http://feeds.example.org/own.xml")));
		Module module = app.dataManager.getModulesByType("Feed").get(0);
		// A feed added by address gets the hash of the address bytes as its guid, the same rule as
		// for search results.
		assertEquals(HashHelper.hashBytes("http://feeds.example.org/own.xml".getBytes()), module.getGuid());
		View sources = tab(ModuleListFragment.class);
		Screen.waitFor(() -> Screen.texts(sources.findViewById(R.id.list_view))
				.contains("http://feeds.example.org/own.xml"));
	}

	@Test
	public void forumIsAddedAndTapOpensIt() throws Exception {
		start();
		View page = tab(ForumFragment.class);
		((EditText) page.findViewById(R.id.address_input)).setText("http://127.0.0.1:9/");
		page.findViewById(R.id.add_button).performClick();
		// The address is stored as typed and shown as the row text.
		Screen.waitFor(() -> rows(page).equals(Arrays.asList("http://127.0.0.1:9/")));
		click(page, 0);
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof ModuleFragment);
		Fragment opened = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The opened ModuleFragment receives the stored module's id as its ModuleId argument.
		assertEquals((long) app.dataManager.getModulesByType("Forum").get(0).getModuleId(),
				opened.getArguments().getLong("ModuleId"));
		assertNotNull(opened.getView());
		assertFalse(app.dataManager.getModulesByType("Forum").isEmpty());
	}
}
