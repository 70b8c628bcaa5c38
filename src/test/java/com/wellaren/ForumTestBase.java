/*
 * Stores a forum module pointing at a fresh ForumServer for each test. It also gives the forum
 * tests the steps they share: opening the module, waiting for its screen to finish loading,
 * switching tabs, reading and tapping list and card rows, filling forms and checking started
 * screens. Each wait helper idles the main looper through Screen.waitFor, so it returns only once
 * the loading views it watches are gone. A test that changes server flags before opening must do
 * so before openForum, since the first load reads them.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wellaren.activity.MainActivity;
import com.wellaren.api.forum.ForumSession;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.ForumServer;

/**
 * A forum module on the stand-in forum server, and how the forum tests reach its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
	protected ApplicationContext app;
	protected ForumServer server;
	protected MainActivity activity;
	protected long moduleId;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		server = new ForumServer();
		// Each test gets its own server and a module stored with that server's address.
		moduleId = addForum(server.getAddress());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	protected long addForum(String address) {
		Module module = new Module();
		module.setType("Forum");
		module.setName("Makers");
		// Name and type are fixed, and the guid is the address itself, not a hash.
		module.setGuid(address);
		module.setAddress(address);
		app.dataManager.insertModule(module);
		// Returns the id that the module carries after insertModule.
		return module.getModuleId();
	}

	/** Stores a token as a sign-in would have. */
	protected void signedInBefore(String user, String password) {
		// Credentials are cleared before and after the sign-in, so only the stored token and user
		// agent remain, as after an earlier session. Clearing session.user means the next open
		// starts with no loaded user.
		app.forumCache.setCredentials(null, null);
		com.wellaren.helper.ForumCache.ForumStatusResult result = app.forumCache.signIn(moduleId, user, null, password);
		ForumSession session = app.forumCache.getSession(moduleId);
		app.forumPreferences.setAuthToken(session, result.token);
		app.forumPreferences.setUserAgent(session, result.userAgent);
		session.user = null;
		app.forumCache.setCredentials(null, null);
	}

	protected View openForum() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.openModule(moduleId);
		return forumScreen();
	}

	protected View forumScreen() throws Exception {
		// Waits until the module view exists and its progress bar is gone. Then, if the Home card
		// layout is present, it also waits until the detail progress bar is gone.
		Screen.waitFor(() -> activity.findViewById(R.id.interception) != null
				&& activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		Screen.waitFor(() -> activity.findViewById(R.id.menuCard) == null
				|| activity.findViewById(R.id.itemDetailProgressBar).getVisibility() == View.GONE);
		return activity.findViewById(R.id.interception);
	}

	protected List<String> tabs(View module) {
		// Tab titles are read from the strip's first child, the row that holds the tab views.
		return Screen.texts(((ViewGroup) module.findViewById(R.id.tabStrip)).getChildAt(0));
	}

	protected static List<String> rows(View root) throws Exception {
		// Waits until the progress view is hidden and an adapter is attached, then idles once more
		// so the rows bind.
		Screen.waitFor(() -> root.findViewById(R.id.list_progress).getVisibility() == View.GONE
				&& ((ListView) root.findViewById(R.id.list_view)).getAdapter() != null);
		Screen.waitFor(() -> true);
		return Screen.texts(root.findViewById(R.id.list_view));
	}

	protected static void clickRow(View root, int position) {
		ListView list = (ListView) root.findViewById(R.id.list_view);
		// The child index equals the position only while row 0 is on screen at child 0.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The view of the module screen's tab at this position. */
	protected View tab(int position) throws Exception {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Pager pages are found under the tag android:switcher:<pager id>:<position>. The wait
		// ends once that page's list view exists.
		Screen.waitFor(() -> module.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.list_view) != null);
		return module.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
				.getView();
	}

	/** The rows of a card, header first. */
	protected List<String> card(int id) {
		return Screen.texts(activity.findViewById(id));
	}

	protected void clickCardRow(int id, String title) {
		ViewGroup card = (ViewGroup) activity.findViewById(id);
		// Starts at 1 to skip the card's header row.
		for (int i = 1; i < card.getChildCount(); i++) {
			if (Screen.texts(card.getChildAt(i)).contains(title)) {
				card.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError(title + " not on the card");
	}

	protected <T extends Activity> T started(Class<T> type, Intent intent) {
		// Checks the screen class and that the module id was passed along. The default of -1 makes
		// a missing extra fail.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(moduleId, intent.getLongExtra("ARG_MODULE_ID", -1));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void fill(Activity form, String... values) {
		// Forms are a LinearLayout with the fields in order and the submit button right after
		// them. For example, two values fill children 0 and 1, then child 2 is clicked.
		LinearLayout layout = (LinearLayout) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < values.length; i++) {
			((EditText) layout.getChildAt(i)).setText(values[i]);
		}
		((Button) layout.getChildAt(values.length)).performClick();
	}
}
