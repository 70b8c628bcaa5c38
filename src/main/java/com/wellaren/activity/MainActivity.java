/*
 * Hosts the app's screens in one content frame under a themed toolbar. onCreate colours the
 * toolbar, sets the current Explore module and adds ExploreFragment once; later screens replace it
 * through open, which pushes each onto the back stack. A back-stack listener shows the up arrow
 * while the stack is non-empty and restores the app title when it empties. openModule and
 * openTopic record shared state in the data manager and forum state before opening. Activity
 * results are either relayed over EventBus or cause the forum screen to be rebuilt.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ReplyPostedEvent;
import com.wellaren.core.forum.ForumTopicState;
import com.wellaren.data.ForumTopic;
import com.wellaren.data.Module;
import com.wellaren.explore.ExploreFragment;
import com.wellaren.forum.thread.ForumThreadFragment;
import com.wellaren.forum.thread.ModuleFragment;
import com.wellaren.util.ColorUtils;

import de.greenrobot.event.EventBus;

/**
 * The one activity: a toolbar over a content frame that shows Explore, then the screens opened
 * from it on the back stack.
 */
public final class MainActivity extends AppCompatActivity {
	private ApplicationContext appContext;
	private Toolbar toolbar;
	/**
	 * Holds the most recently registered listener; it is assigned and called only in
	 * setOnVisibleListener.
	 */
	private FragmentVisibilityListener visibleListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		setContentView(R.layout.activity_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Color.parseColor throws IllegalArgumentException on a colour string it cannot parse, so
		// the theme value must be a valid colour. The title colour is derived from the bar colour
		// so that it contrasts with it.
		int barColor = Color.parseColor(appContext.themeManager.theme.ActionBarBgColor);
		toolbar.setBackgroundColor(barColor);
		toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
		setSupportActionBar(toolbar);
		// Each Explore module overwrites the previous one, so the last one in SortOrder, then
		// ModuleId, order becomes current. With no Explore module, the current module is left as
		// it was.
		for (Module module : appContext.dataManager.getModulesByType("Explore")) {
			appContext.dataManager.setCurrentModule(module);
		}
		final FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// For example, one pushed screen gives a count of 1 and shows the up arrow;
				// popping it gives 0, which hides the arrow and resets the title.
				getSupportActionBar().setDisplayHomeAsUpEnabled(fm.getBackStackEntryCount() > 0);
				if (fm.getBackStackEntryCount() == 0) {
					setTitle(R.string.app_name);
				}
			}
		});
		// On recreation the fragment manager restores the existing fragments, so adding
		// ExploreFragment again would stack a second copy in the frame.
		if (savedInstanceState == null) {
			fm.beginTransaction().add(R.id.content_frame, new ExploreFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves exactly like the back button and pops one back-stack entry.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replacing rather than adding, together with addToBackStack, lets the back button bring the
	 * previous screen back.
	 */
	private void open(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null)
				.commit();
	}

	public void openModule(long moduleId) {
		// getModule returns null for an unknown id, and that null becomes the current module.
		appContext.dataManager.setCurrentModule(appContext.dataManager.getModule(moduleId));
		ModuleFragment fragment = new ModuleFragment();
		Bundle args = new Bundle();
		// refreshAfterSignOut reads the module id back from this "ModuleId" argument.
		args.putLong("ModuleId", moduleId);
		fragment.setArguments(args);
		open(fragment);
	}

	/** Opens a topic on the page last seen there. */
	public void openTopic(long moduleId, ForumTopicState topic) {
		// ForumReplyPostActivity reads this shared topic to set notifyPending after a reply is
		// posted.
		appContext.forumState.currentTopic = topic;
		ForumTopic saved = appContext.dataManager.getForumTopic(moduleId, topic.topicId);
		ForumThreadFragment fragment = new ForumThreadFragment();
		Bundle args = new Bundle();
		// A topic with no saved row opens at page 0; otherwise it opens at the stored
		// LastPageIndex.
		args.putInt("ARG_POSITION", saved == null ? 0 : saved.getLastPageIndex());
		args.putLong("ARG_MODULE_ID", moduleId);
		args.putString("ARG_FORUM_ID", topic.forumId);
		args.putString("ARG_TOPIC_ID", topic.topicId);
		fragment.setArguments(args);
		open(fragment);
	}

	public boolean isToolbarCollapsed() {
		// Any vertical offset other than 0 counts as collapsed, whether the toolbar has moved up
		// or down.
		return toolbar.getTranslationY() != 0;
	}

	public void setToolbarPosition(int y, boolean animate) {
		if (animate) {
			// Animates to y over 200 ms; without animate the toolbar jumps to y at once.
			toolbar.animate().translationY(y).setDuration(200).start();
		} else {
			toolbar.setTranslationY(y);
		}
	}

	public void setOnVisibleListener(FragmentVisibilityListener listener) {
		visibleListener = listener;
		// The listener is called at once, so a collapsed toolbar reappears as soon as the fragment
		// registers. The listener must not be null.
		visibleListener.onVisible();
	}

	/** Opens the forum screen on top anew, so it shows the account as it now is. */
	public void refreshAfterSignOut() {
		Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Does nothing unless a ModuleFragment is on top.
		if (top instanceof ModuleFragment) {
			long moduleId = top.getArguments().getLong("ModuleId");
			// The pop runs immediately, before openModule pushes a fresh ModuleFragment for the
			// same id, so the back-stack depth stays the same.
			getSupportFragmentManager().popBackStackImmediate();
			openModule(moduleId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 6 is relayed whatever the result code. Codes 3 and 7 rebuild the screen only when
		// the result is RESULT_OK.
		if (requestCode == 6) {
			EventBus.getDefault().post(new ReplyPostedEvent(requestCode, resultCode));
		} else if ((requestCode == 3 || requestCode == 7) && resultCode == Activity.RESULT_OK) {
			refreshAfterSignOut();
		}
	}
}
