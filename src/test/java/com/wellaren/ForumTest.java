package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.thread.ForumThreadFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Exercises the forum module screens against the ForumServer set up by ForumTestBase: the tabs,
 * the Home cards, sign in, sign up and sign out, browsing, topic lists, search and settings. Some
 * tests change server.forum.config flags or users, clear the cached forumInfo and call
 * refreshAfterSignOut, then check that the rebuilt screen follows the new values. Screens opened
 * from cards are taken from the intent that started them and built with started(), which also
 * checks the module id passed along. Assertions on lists go through rows(), which waits until the
 * loading indicator is hidden.
 */
public class ForumTest extends ForumTestBase {
	@Test
	public void guestGetsHomeBrowseAndTimelineAndLastTabIsRestored() throws Exception {
		View module = openForum();
		// A guest gets three tabs and starts on Browse, at position 1.
		assertEquals(Arrays.asList("Home", "Browse", "Timeline"), tabs(module));
		ViewPager pager = (ViewPager) module.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// an upward drag over the content takes the toolbar with it; on release it settles back
		View toolbar = activity.findViewById(R.id.toolbar);
		// Each step is a motion action and a y position: down at 300, then moves of 20 px each up
		// to 240.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 280 },
				{ MotionEvent.ACTION_MOVE, 260 }, { MotionEvent.ACTION_MOVE, 240 } }) {
			module.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 100, step[1], 0));
		}
		// After the 60 px upward drag, the toolbar has moved up with the content.
		assertTrue(toolbar.getTranslationY() < 0);
		module.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 240, 0));
		Screen.waitFor(() -> toolbar.getTranslationY() == 0);
		pager.setCurrentItem(2);
		// Leaving and reopening the module restores the tab last shown, here Timeline at position
		// 2.
		activity.onBackPressed();
		activity.openModule(moduleId);
		assertEquals(2, ((ViewPager) forumScreen().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void signedInUserGetsTabsAsForumFlagsAllow() throws Exception {
		// With a token stored, the signed-in account gets three more tabs.
		signedInBefore("bob", "spade-7");
		assertEquals(Arrays.asList("Home", "Browse", "Timeline", "Subscribed", "Participated", "Unread"),
				tabs(openForum()));
		// Turning off three flags on the server removes Timeline, Participated and Unread once
		// refreshAfterSignOut rebuilds the screen.
		server.forum.config.put("timelineFlag", "0");
		server.forum.config.put("participatedFlag", "0");
		server.forum.config.put("unreadFlag", "0");
		activity.refreshAfterSignOut();
		assertEquals(Arrays.asList("Home", "Browse", "Subscribed"), tabs(forumScreen()));
	}

	@Test
	public void closedForumShowsServerMessageAndUnreachableTheGenericOne() throws Exception {
		// A closed forum shows the server's own message as a toast, and the empty view instead of
		// the pager.
		server.forum.open = false;
		View module = openForum();
		assertEquals(View.VISIBLE, module.findViewById(R.id.emptyView).getVisibility());
		assertEquals(View.GONE, module.findViewById(R.id.pager).getVisibility());
		assertEquals("Makers' Corner is closed for maintenance", ShadowToast.getTextOfLatestToast());

		// A second module whose address the test expects to fail shows the app's generic loading
		// error instead of a server message.
		moduleId = addForum("http://127.0.0.1:9");
		activity.openModule(moduleId);
		forumScreen();
		assertEquals(activity.getString(R.string.error_loading_forum), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guestHomeCardsFollowFlagsAndOpenTheirScreens() throws Exception {
		openForum();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		// The guest account card has a header, then Sign in and Sign up. The menu card lists
		// Members and Statistics.
		assertEquals(Arrays.asList("Guest", "Sign in", "Sign up"), card(R.id.accountCard));
		assertEquals(Arrays.asList("Quick links", "Members", "Statistics"), card(R.id.menuCard));
		clickCardRow(R.id.menuCard, "Members");
		Activity people = started(ForumPeopleActivity.class, shadowOf(app).getNextStartedActivity());
		// The members and statistics screens fill their rows from the server's users and counts.
		assertEquals(Arrays.asList("alice", "bob", "carol"), rows(people.findViewById(android.R.id.content)));
		clickCardRow(R.id.menuCard, "Statistics");
		Activity stats = started(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList("Topics\n4", "Posts\n18", "Members\n3"),
				rows(stats.findViewById(android.R.id.content)));

		server.forum.config.put("signUpFlag", "0");
		server.forum.config.put("guestMemberListFlag", "0");
		// The cached forumInfo is cleared so the reload asks the server for the changed flags,
		// which removes Sign up and Members.
		app.forumCache.getSession(moduleId).forumInfo = null;
		activity.refreshAfterSignOut();
		forumScreen();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		assertEquals(Arrays.asList("Guest", "Sign in"), card(R.id.accountCard));
		assertEquals(Arrays.asList("Quick links", "Statistics"), card(R.id.menuCard));
	}

	@Test
	public void signInFromHomeShowsSignedInCardsThenSignOutReturnsToGuest() throws Exception {
		openForum();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		clickCardRow(R.id.accountCard, "Sign in");
		// Sign in is started for a result. The same intent is later handed back through
		// receiveResult.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ForumSignInActivity signIn = started(ForumSignInActivity.class, intent);
		// An empty password is refused with the field error on the second field.
		fill(signIn, "alice", "");
		assertEquals(activity.getString(R.string.empty_field_error),
				((EditText) ((ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0))
						.getChildAt(1)).getError());
		fill(signIn, "alice", "wrong");
		Screen.waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password keeps the form open and shows the server's message.
		assertFalse(signIn.isFinishing());
		fill(signIn, "alice", "lathe-42");
		Screen.waitFor(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// A successful sign-in leaves an auth token stored for the session.
		assertTrue(app.forumPreferences.getAuthToken(app.forumCache.getSession(moduleId)) != null);

		// Delivering RESULT_OK to the main activity rebuilds the forum screen with the signed-in
		// cards.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		forumScreen();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		// The signed-in account card has the user name as its header, then the account screens and
		// Sign out.
		assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"),
				card(R.id.accountCard));
		clickCardRow(R.id.accountCard, "Messages");
		Activity messages = started(ForumMessageActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList("Stones\ncarol: Which brand are your stones?"),
				rows(messages.findViewById(android.R.id.content)));
		clickCardRow(R.id.accountCard, "Conversations");
		Activity talks = started(ForumConversationActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList("Spring swap meet\nSee you on Saturday."),
				rows(talks.findViewById(android.R.id.content)));
		clickCardRow(R.id.accountCard, "Profile");
		Intent profileIntent = shadowOf(app).getNextStartedActivity();
		// The profile screen is opened for the signed-in user by name.
		assertEquals("alice", profileIntent.getStringExtra("ARG_USER_NAME"));
		Activity profile = started(ForumProfileActivity.class, profileIntent);
		assertEquals(Arrays.asList("User name\nalice", "Posts\n6", "Role\nModerator"),
				rows(profile.findViewById(android.R.id.content)));

		clickCardRow(R.id.accountCard, "Sign out");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		forumScreen();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		assertEquals(Arrays.asList("Guest", "Sign in", "Sign up"), card(R.id.accountCard));
		assertNull(app.forumPreferences.getAuthToken(app.forumCache.getSession(moduleId)));
	}

	@Test
	public void signUpCreatesTheUserAndSignsIn() throws Exception {
		Intent intent = new Intent(app, ForumSignUpActivity.class).putExtra("ARG_MODULE_ID", moduleId);
		ForumSignUpActivity signUp = started(ForumSignUpActivity.class, intent);
		// A taken user name is refused with the server's message. A new one finishes with
		// RESULT_OK, signs in, and stores the password on the server.
		fill(signUp, "bob", "bob2@example.org", "x");
		Screen.waitFor(() -> "That user name is taken".equals(ShadowToast.getTextOfLatestToast()));
		fill(signUp, "dave", "dave@example.org", "plane-3");
		Screen.waitFor(signUp::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		assertEquals("dave", app.forumCache.getSession(moduleId).user.userName);
		assertEquals("plane-3", server.user("dave").password);
	}

	@Test
	public void browseListsForumsThenTopicsAndOpensTheThread() throws Exception {
		openForum();
		View list = tab(1);
		// Browse first lists the forums. Tapping row 1 lists that forum's topics, and tapping row
		// 1 again opens that topic.
		assertEquals(Arrays.asList("Workshop\nTools, wood and metal", "Garden\nBeds, seeds and compost"), rows(list));
		clickRow(list, 1);
		Screen.waitFor(() -> rows(list).equals(Arrays.asList("When to sow tomatoes", "Compost that stays cold")));
		clickRow(list, 1);
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof ForumThreadFragment);
		// The topic id is kept both in forumState and as the thread fragment's ARG_TOPIC_ID.
		assertEquals("201", app.forumState.currentTopic.topicId);
		assertEquals("201", activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.getArguments().getString("ARG_TOPIC_ID"));
	}

	@Test
	public void topicListsShowEachModesTopics() throws Exception {
		signedInBefore("bob", "spade-7");
		// Topic 100 is marked read for this user, which leaves it out of the Unread list.
		server.user("bob").read.add("100");
		openForum();
		// The expected rows for tabs 2 to 5, that is Timeline, Subscribed, Participated and
		// Unread, indexed by position minus 2.
		String[][] expected = { { "Choosing a first lathe", "Sharpening chisels by hand", "When to sow tomatoes",
				"Compost that stays cold" }, { "When to sow tomatoes" },
				{ "Choosing a first lathe", "When to sow tomatoes", "Compost that stays cold" },
				{ "Sharpening chisels by hand", "When to sow tomatoes", "Compost that stays cold" } };
		for (int position = 2; position < 6; position++) {
			assertEquals(Arrays.asList(expected[position - 2]), rows(tab(position)));
		}
		View unread = tab(5);
		// Tapping a row in Unread opens that topic's thread.
		clickRow(unread, 0);
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof ForumThreadFragment);
	}

	@Test
	public void homeSearchOpensSearchScreenWithTheQuery() throws Exception {
		openForum();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		Screen.waitFor(() -> true);
		android.view.MenuItem search = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar))
				.getMenu().findItem(R.id.menu_search);
		// Guest search is allowed, so Home shows the search action.
		assertTrue(search.isVisible());
		search.expandActionView();
		((android.support.v7.widget.SearchView) search.getActionView()).setQuery("lathe", true);
		// Submitting the query starts the search screen with the query in ARG_SEARCH_QUERY.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("lathe", intent.getStringExtra("ARG_SEARCH_QUERY"));
		assertEquals(Arrays.asList("Choosing a first lathe"),
				rows(started(ForumSearchActivity.class, intent).findViewById(android.R.id.content)));

		// With guest search off and forumInfo cleared, the reloaded Home hides the search action.
		server.forum.config.put("guestSearchFlag", "0");
		app.forumCache.getSession(moduleId).forumInfo = null;
		activity.refreshAfterSignOut();
		forumScreen();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		Screen.waitFor(() -> true);
		assertFalse(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
				.findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void settingsScreenMutesNotifications() throws Exception {
		Intent settings = new Intent(app, ForumSettingsActivity.class).putExtra("ARG_MODULE_ID", moduleId);
		// The mute checkbox is the first child of the content view.
		CheckBox mute = (CheckBox) ((ViewGroup) started(ForumSettingsActivity.class, settings)
				.findViewById(android.R.id.content)).getChildAt(0);
		assertFalse(app.forumCache.getSession(moduleId).isNotifyMuted());
		// The click writes through to the session at once, with no separate save step.
		mute.performClick();
		assertTrue(app.forumCache.getSession(moduleId).isNotifyMuted());
	}
}
