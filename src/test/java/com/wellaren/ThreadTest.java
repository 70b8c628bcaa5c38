package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.wellaren.activity.forum.ForumReplyPostActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.forum.thread.ForumThreadFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Exercises the topic thread screen of a forum module. openThread goes through Browse into the
 * first forum and opens a topic, storing the fragment in thread. After that, page() reads pages of
 * its pager and select() fires toolbar menu items. The tests cover the page count derived from the
 * reply count, the page dialog, reopening at the last page, moderation, favourites, replies and
 * their pending notification, post dialogs and the share action. Many steps change the server's
 * topics and users, or set currentTopic.replyCount and refresh, then check that the screen
 * follows.
 */
public class ThreadTest extends ForumTestBase {
	private Fragment thread;

	/** Opens the topic at this row of the Workshop forum, through Browse. */
	private void openThread(int row) throws Exception {
		openForum();
		View list = tab(1);
		rows(list);
		clickRow(list, 0);
		// Waiting for a known topic title shows the topic list has replaced the forum list before
		// the row is tapped.
		Screen.waitFor(() -> rows(list).contains("Choosing a first lathe"));
		clickRow(list, row);
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof ForumThreadFragment);
		thread = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// pager() and page() read thread.getView(), so the view must exist before they are called.
		Screen.waitFor(() -> thread.getView() != null);
	}

	private ViewPager pager() {
		return (ViewPager) thread.getView().findViewById(R.id.pager);
	}

	private View page(int index) throws Exception {
		// Thread pages use the same switcher tag form as the module tabs. Waiting for the fragment
		// avoids reading null before the pager has created that page.
		Screen.waitFor(() -> thread.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + index) != null);
		return thread.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index)
				.getView();
	}

	private MenuItem item(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void select(int id) throws Exception {
		// Idles first so the toolbar menu reflects the current state before the item is looked up.
		Screen.waitFor(() -> true);
		// The item is dispatched through the activity, so even a hidden item acts when selected.
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item(id));
	}

	private List<String> dialogItems() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			// Items are read from the adapter, so rows that are not laid out count too.
			items.add(dialog.getListView().getItemAtPosition(i).toString());
		}
		return items;
	}

	private void chooseInDialog(int which) throws Exception {
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(which), which, which);
		Screen.waitFor(() -> true);
	}

	@Test
	public void pagesFollowReplyCountAndLastPageIsReopened() throws Exception {
		openThread(0);
		// Topic 100 holds 11 replies, which is 12 posts. At ten posts a page that makes 2 pages.
		assertEquals(2, pager().getAdapter().getCount());
		assertEquals("Choosing a first lathe", activity.getSupportActionBar().getTitle().toString());
		rows(page(0));
		assertEquals(10, ((ListView) page(0).findViewById(R.id.list_view)).getAdapter().getCount());
		assertEquals("bob: I want a first lathe for small bowls. Bench or floor?", rows(page(0)).get(0));
		pager().setCurrentItem(1);
		assertEquals(Arrays.asList("carol: Post pictures of your first bowl!",
				"bob: Here it is: walnut, 18 cm, oil finish."), rows(page(1)));

		activity.onBackPressed();
		Screen.waitFor(() -> !thread.isAdded());
		Screen.waitFor(() -> app.dataManager.getForumTopic(moduleId, "100") != null);
		// Leaving the thread stores the topic with the index of the last page shown, which is 1
		// here. Reopening the topic puts the pager back on that page.
		assertEquals(1, app.dataManager.getForumTopic(moduleId, "100").getLastPageIndex());
		View list = tab(1);
		clickRow(list, 0);
		thread = null;
		Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof ForumThreadFragment);
		thread = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(1, pager().getCurrentItem());
	}

	@Test
	public void pageDialogLabelsPagesAndMovesThePager() throws Exception {
		openThread(0);
		select(R.id.menu_page);
		// Labels count posts as replies plus one. 11 replies give 12 posts, split into 1-10 and
		// 11-12.
		assertEquals(Arrays.asList("Page 1 (1-10)", "Page 2 (11-12)"), dialogItems());
		chooseInDialog(1);
		assertEquals(1, pager().getCurrentItem());

		// Refresh counts the pages again from the topic's reply count
		app.forumState.currentTopic.replyCount = 25;
		select(R.id.menu_refresh);
		assertEquals(3, pager().getAdapter().getCount());
		select(R.id.menu_page);
		assertEquals(Arrays.asList("Page 1 (1-10)", "Page 2 (11-20)", "Page 3 (21-26)"), dialogItems());

		// a refresh after the count shrank leaves the missing last page
		chooseInDialog(2);
		// 5 replies give 6 posts and a single page, so the pager drops back to page 0 with one
		// child.
		app.forumState.currentTopic.replyCount = 5;
		select(R.id.menu_refresh);
		assertEquals(0, pager().getCurrentItem());
		assertEquals(1, pager().getChildCount());
	}

	@Test
	public void pageCountsAtTheEdgesAndNoModerationForPlainUser() throws Exception {
		signedInBefore("bob", "spade-7");
		// With one post removed, topic 101 opens on a single page.
		server.topic("101").posts.subList(1, 2).clear();
		openThread(1);
		assertEquals(1, pager().getAdapter().getCount());
		// 9 replies make 10 posts and one page. 10 replies make 11 posts, so a second page holds
		// post 11 alone.
		for (int replies : new int[] { 9, 10 }) {
			app.forumState.currentTopic.replyCount = replies;
			select(R.id.menu_refresh);
			assertEquals(replies == 9 ? 1 : 2, pager().getAdapter().getCount());
		}
		select(R.id.menu_page);
		assertEquals(Arrays.asList("Page 1 (1-10)", "Page 2 (11-11)"), dialogItems());
		// a plain user has no moderation
		assertFalse(item(R.id.menu_moderate).isVisible());
	}

	@Test
	public void deletedTopicShowsTheEmptyView() throws Exception {
		signedInBefore("alice", "lathe-42");
		// A deleted topic leaves the pager hidden and the empty view shown.
		server.topic("101").deleted = true;
		openThread(1);
		assertEquals(View.VISIBLE, thread.getView().findViewById(R.id.emptyView).getVisibility());
		assertEquals(View.GONE, pager().getVisibility());
	}

	@Test
	public void moderatorAppliesAndReversesModeration() throws Exception {
		signedInBefore("alice", "lathe-42");
		openThread(0);
		assertTrue(item(R.id.menu_moderate).isVisible());
		select(R.id.menu_moderate);
		// The moderation dialog lists four actions. Index 2 sticks the topic, and index 3 toggles
		// closed and open, as the toasts show.
		assertEquals(Arrays.asList("Unapprove topic", "Delete topic", "Stick topic", "Close topic"), dialogItems());
		chooseInDialog(2);
		Screen.waitFor(() -> "Topic stuck".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.topic("100").sticky);
		chooseInDialogAfter(R.id.menu_moderate, 3, "Topic closed");
		assertTrue(server.topic("100").closed);
		chooseInDialogAfter(R.id.menu_moderate, 3, "Topic opened");
		assertFalse(server.topic("100").closed);
		// Index 0 unapproves the topic.
		chooseInDialogAfter(R.id.menu_moderate, 0, "Topic unapproved");
		assertFalse(server.topic("100").approved);

		// With moderator rights removed on the server, the request is refused with the server's
		// message and the topic stays sticky.
		server.user("alice").moderator = false;
		chooseInDialogAfter(R.id.menu_moderate, 2, "You may not moderate this forum");
		assertTrue(server.topic("100").sticky);
		server.user("alice").moderator = true;

		select(R.id.menu_moderate);
		// Delete, at index 1, asks for confirmation. Once the topic is deleted, the thread screen
		// is closed.
		chooseInDialog(1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> "Topic deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.topic("100").deleted);
		Screen.waitFor(() -> !thread.isAdded());
	}

	/**
	 * Opens a menu, picks a dialog row and waits until the expected toast is the latest one.
	 */
	private void chooseInDialogAfter(int menu, int which, String toast) throws Exception {
		select(menu);
		chooseInDialog(which);
		Screen.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void favouriteFlipsOnTheServerAndFailureIsShown() throws Exception {
		signedInBefore("bob", "spade-7");
		openThread(0);
		assertTrue(item(R.id.menu_favorite).isVisible());
		select(R.id.menu_favorite);
		// Each select flips the favourite on the server. While it is set, the icon uses the
		// selected drawable.
		Screen.waitFor(() -> server.user("bob").favorites.contains("100"));
		assertEquals(R.drawable.ic_menu_favorite_selected_dark,
				shadowOf(item(R.id.menu_favorite).getIcon()).getCreatedFromResId());
		select(R.id.menu_favorite);
		Screen.waitFor(() -> !server.user("bob").favorites.contains("100"));
		// a failure is shown even when the thread was left meanwhile
		server.stop();
		select(R.id.menu_favorite);
		activity.onBackPressed();
		Screen.waitFor(() -> activity.getString(R.string.ServiceDownMessage)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void replyAsGuestAsksToSignIn() throws Exception {
		openThread(0);
		// The reply action is hidden for a guest, but selecting it still starts sign-in.
		assertFalse(item(R.id.menu_reply).isVisible());
		select(R.id.menu_reply);
		assertEquals(ForumSignInActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void replyGrowsTheThreadAndNotifiesOnce() throws Exception {
		signedInBefore("bob", "spade-7");
		// Removing two posts leaves 10, so the thread opens on one page.
		server.topic("100").posts.subList(10, 12).clear();
		openThread(0);
		assertEquals(1, pager().getAdapter().getCount());
		select(R.id.menu_reply);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity)
				.getNextStartedActivityForResult();
		// Reply is started for a result with request code 6.
		assertEquals(6, started.requestCode);
		Intent intent = started.intent;
		ForumReplyPostActivity reply = started(ForumReplyPostActivity.class, intent);
		// A blank reply is refused, so the server still holds 10 posts.
		fill(reply, " ");
		assertEquals(10, server.topic("100").posts.size());
		fill(reply, "My lathe came today.");
		Screen.waitFor(reply::isFinishing);
		// The reply screen finishes with result code 1, which the test then hands back to the main
		// activity.
		assertEquals(1, shadowOf(reply).getResultCode());
		assertEquals(11, server.topic("100").posts.size());
		shadowOf(activity).receiveResult(intent, 1, null);
		// The new post makes 11 posts and a second page, and marks the topic as having a
		// notification to send.
		Screen.waitFor(() -> pager().getAdapter().getCount() == 2);
		assertTrue(app.forumState.currentTopic.notifyPending);

		// the thread shown again sends the pending notification once
		activity.recreate();
		// Showing the thread again after recreate sends the notification for topic 100 once and
		// clears the flag.
		Screen.waitFor(() -> server.notified.equals(Arrays.asList("100")));
		assertFalse(app.forumState.currentTopic.notifyPending);
	}

	@Test
	public void postDialogsReplyAndEdit() throws Exception {
		signedInBefore("bob", "spade-7");
		openThread(0);
		View first = page(0);
		rows(first);
		clickRow(first, 0);
		// The signed-in user's own first post offers Reply and Edit. The other row offers Reply
		// only.
		assertEquals(Arrays.asList("Reply", "Edit"), dialogItems());
		chooseInDialog(0);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		EditText body = (EditText) dialog.getCustomView().findViewById(R.id.editText);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		Screen.waitFor(() -> true);
		// An empty body is refused with the field error, so the dialog can be filled and sent
		// again.
		assertEquals(activity.getString(R.string.empty_field_error), body.getError());
		body.setText("Bench, and a good chuck.");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// After the reply, the server holds 13 posts and the reply count becomes 12, which is
		// still two pages.
		Screen.waitFor(() -> server.topic("100").posts.size() == 13);
		Screen.waitFor(() -> app.forumState.currentTopic.replyCount == 12);
		assertEquals(2, pager().getAdapter().getCount());

		View page = page(0);
		rows(page);
		clickRow(page, 1);
		assertEquals(Arrays.asList("Reply"), dialogItems());
		clickRow(page, 0);
		// Edit, at item 1, opens with the post's current text in the body.
		chooseInDialog(1);
		dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		body = (EditText) dialog.getCustomView().findViewById(R.id.editText);
		assertEquals("I want a first lathe for small bowls. Bench or floor?", body.getText().toString());
		body.setText("A bench lathe for small bowls?");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// After the edit, the first row shows the new text.
		Screen.waitFor(() -> rows(page(0)).get(0).equals("bob: A bench lathe for small bowls?"));
	}

	@Test
	public void shareCarriesTitleAndTopicAddress() throws Exception {
		// A resolvable ACTION_SEND target is registered so the share provider has an activity to
		// offer.
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.mail";
		target.activityInfo.name = "org.example.mail.Send";
		target.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		openThread(0);
		assertTrue(android.support.v4.view.MenuItemCompat.getActionProvider(item(R.id.menu_share))
				instanceof android.support.v7.widget.ShareActionProvider);
		// the provider hands its intent to the chooser model of its history file
		Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
		java.lang.reflect.Method get = model.getMethod("get", android.content.Context.class, String.class);
		java.lang.reflect.Method getIntent = model.getMethod("getIntent");
		// setAccessible lets the test call the model methods it looked up by name.
		get.setAccessible(true);
		getIntent.setAccessible(true);
		Object chooser = get.invoke(null, activity, "share_history.xml");
		Intent share = (Intent) getIntent.invoke(chooser);
		assertEquals("Choosing a first lathe", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text is the title, a space, then the topic address built from the forum
		// address and topic id.
		assertEquals("Choosing a first lathe " + server.getAddress() + "/topic?topicId=100",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// the provider starts the chosen target itself; the fragment starts it no second time
		assertEquals("org.example.mail.Send", ((Intent) model.getMethod("chooseActivity", int.class)
				.invoke(chooser, 0)).getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
