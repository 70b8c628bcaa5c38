/*
 * Shows one forum topic as swipeable pages of posts, with one child page fragment per page and a
 * page count derived from the shared current topic's reply count and the per-page setting.
 * onCreate must run before onViewCreated, because the pageCount it computes decides whether the
 * pager or the empty view is shown. Menu actions and event bus events either recompute pageCount
 * locally and notify the adapter, or start background tasks. Those tasks call the forum cache off
 * the main thread, then flip flags on the topic state and show a toast. position follows the
 * selected page and is saved to the stored topic record when the fragment is destroyed.
 */
package com.wellaren.forum.thread;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumReplyPostActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.api.forum.ForumSession;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.RefreshEvent;
import com.wellaren.core.ReplyPostedEvent;
import com.wellaren.core.forum.ForumTopicState;
import com.wellaren.data.ForumTopic;
import com.wellaren.explore.BaseFragment;
import com.wellaren.helper.ForumCache;
import com.wellaren.helper.ThreadAdHelper;
import com.wellaren.task.AsyncLoader;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public final class ForumThreadFragment extends BaseFragment
		implements
			ViewPager.OnPageChangeListener,
			ShareActionProvider.OnShareTargetSelectedListener {
	/**
	 * Application object cast from the activity; it provides the data manager, forum cache, shared
	 * forum state, settings, theme and tracker used throughout.
	 */
	private ApplicationContext appContext;
	/**
	 * Index of the page being shown. It starts from the ARG_POSITION argument, is clamped to the
	 * last page, is updated by selectPage and is stored as the topic's last page in onDestroy.
	 */
	private int position;
	private Long moduleId;
	private ForumSession forumSession;
	private String forumId;
	private String topicId;
	private UnderlinePageIndicator indicator;
	private PageAdapter adapter;
	/**
	 * Number of pager pages, always computed as replyCount / pageSize + 1, or 0 when there is no
	 * topic. For example, 25 replies at 10 per page gives 25 / 10 + 1 = 3 pages for the 26 posts.
	 */
	int pageCount;
	/**
	 * Default of 10 that onCreate replaces with the user's posts-per-page setting before pageCount
	 * is first derived.
	 */
	private int pageSize = 10;
	/**
	 * Reference to the forum state's current topic taken in onCreate; the menu, the page maths and
	 * the moderation tasks all read and change its flags.
	 */
	ForumTopicState topicState;
	ViewPager pager;
	private ViewGroup progressContainer;
	private com.wellaren.data.Module module;
	private ThreadAdHelper adHelper;
	private TextView emptyView;

	public ForumThreadFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();

		// Arguments are read without a null check, so the fragment must be created with a bundle
		// holding these keys.
		position = getArguments().getInt("ARG_POSITION");
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		// The module and its forum session are looked up by the module id, so the session must
		// already be in the cache for the calls made on it later.
		module = appContext.dataManager.getModule(moduleId);
		forumSession = appContext.forumCache.getSession(moduleId);

		forumId = getArguments().getString("ARG_FORUM_ID");
		topicId = getArguments().getString("ARG_TOPIC_ID");

		// Captures the topic the forum state holds at creation; later changes made through
		// forumState.currentTopic affect this same object only while it is not replaced.
		topicState = appContext.forumState.currentTopic;
		pageSize = appContext.settings.getPostsPerPage();
		// A missing topic leaves pageCount at 0, which makes onViewCreated show the empty view
		// instead of the pager.
		if (topicState != null) {
			pageCount = topicState.replyCount / pageSize + 1;
		} else {
			pageCount = 0;
		}

		// Without this, the host would never call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		// events
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout parameters are not resolved against
		// the container.
		return inflater.inflate(R.layout.forum_thread_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Pager
		pager = (ViewPager) getView().findViewById(R.id.pager);

		// Empty
		emptyView = (TextView) view.findViewById(R.id.emptyView);

		// deleted or empty topic shows the empty view
		if (pageCount <= 0 || topicState.isDeleted) {
			emptyView.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);

			// The adapter survives view recreation, so the same instance is reattached when the
			// view is rebuilt.
			if (adapter == null) {
				adapter = new PageAdapter(getChildFragmentManager());
			}

			// Keeps the requested page inside the available range; for example, position 5 with 3
			// pages becomes 2.
			if (position > adapter.getCount() - 1) {
				position = adapter.getCount() - 1;
			}
			pager.setAdapter(adapter);
			pager.setCurrentItem(position);
			// Called directly because the page-change listener is attached to the indicator only
			// further down, so this first selection would not otherwise reach selectPage.
			selectPage(position);

			// restore
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("pageItem", 0);
				pager.setCurrentItem(position);
			}

			// The indicator is bound to the pager and the fragment listens on the indicator, so
			// page changes reach onPageSelected through it.
			indicator = (UnderlinePageIndicator) getView().findViewById(
					R.id.indicator);
			indicator.setViewPager(pager);
			indicator.setThumbWidth(130);
			indicator.setCurrentItem(position);
			indicator.setOnPageChangeListener(this);
			indicator.setSelectedColor(getResources().getColor(
					R.color.UnderlinePageIndicatorColor));

			// Expands a collapsed toolbar so the title and menu are visible when the thread opens.
			if (getActivity() instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity.isToolbarCollapsed()) {
					mainActivity.setToolbarPosition(0, true);
				}
			}
		}

		// actionbar icon
		android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		// Picks the back arrow variant from the contrast color computed from the theme's action
		// bar background. The _v17 drawables are used only for right-to-left layouts on API 17 and
		// later.
		if (ColorUtils.getContrastColor(Color
				.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
					&& appContext.isRtl) {
				actionBar
						.setHomeAsUpIndicator(R.drawable.ic_ab_back_dark_v17);
			} else {
				actionBar
						.setHomeAsUpIndicator(R.drawable.ic_ab_back_dark);
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
					&& appContext.isRtl) {
				actionBar
						.setHomeAsUpIndicator(R.drawable.ic_ab_back_light_v17);
			} else {
				actionBar
						.setHomeAsUpIndicator(R.drawable.ic_ab_back_light);
			}
		}

		progressContainer = (ViewGroup) getView().findViewById(
				R.id.progressContainer);

		// The ad helper is created once and reinitialised with the new progress container on every
		// view creation.
		if (adHelper == null) {
			adHelper = new ThreadAdHelper(getActivity());
		}
		adHelper.init(progressContainer);

		// send the pending notification once
		if (forumSession.isNotifySupported()
				&& forumSession.forumInfo != null
				&& forumSession.forumInfo.notifyMessage != null
				&& !forumSession.forumInfo.notifyMessage.equals("0")
				&& forumSession.isSignedIn()
				&& topicState.notifyPending) {
			if (!forumSession.isNotifyMuted()) {
				new NotifyUsersTask(topicState.topicId)
						.execute();
			}
			topicState.notifyPending = false;
			// Both exit paths call super.onViewCreated exactly once; this early return skips the
			// second flag clear below.
			super.onViewCreated(view, savedInstanceState);
			return;
		}

		// clear the pending notification flag
		if (forumSession.isNotifySupported()) {
			topicState.notifyPending = false;
		}

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.forum_thread, menu);

		// Any failure while configuring items is logged, and the inflated menu keeps its XML
		// defaults.
		try {
			MenuItem shareItem = menu.findItem(R.id.menu_share);
			// The share intent is built once per menu creation from the current topic title; if
			// building fails, the provider receives null.
			ShareActionProvider myShareActionProvider = (ShareActionProvider) MenuItemCompat
					.getActionProvider(shareItem);
			if (myShareActionProvider != null) {
				myShareActionProvider.setShareHistoryFileName("share_history.xml");
				myShareActionProvider.setOnShareTargetSelectedListener(this);
				myShareActionProvider.setShareIntent(createShareIntent());
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem pageItem = menu.findItem(R.id.menu_page);
			MenuItem replyItem = menu.findItem(R.id.menu_reply);
			// Uses the same contrast test as the back arrow to choose between dark and light icon
			// sets.
			if (ColorUtils.getContrastColor(Color
					.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.ic_menu_refresh_dark);
				pageItem.setIcon(R.drawable.ic_menu_page_dark);
				replyItem.setIcon(R.drawable.ic_ab_reply_dark);
			} else {
				refreshItem.setIcon(R.drawable.ic_menu_refresh_light);
				pageItem.setIcon(R.drawable.ic_menu_page_light);
				replyItem.setIcon(R.drawable.ic_ab_reply_light);
			}

			// Reply is offered only to a signed-in user on a topic that is not closed.
			replyItem.setVisible(forumSession.isSignedIn() && !topicState.isClosed);

			MenuItem moderateItem = menu.findItem(R.id.menu_moderate);
			// The moderate item is shown when at least one of the five moderation permissions is
			// granted.
			if (!topicState.canDelete && !topicState.canApprove
					&& !topicState.canMove
					&& !topicState.canStick
					&& !topicState.canClose) {
				moderateItem.setVisible(false);
			} else {
				moderateItem.setVisible(true);
			}

			MenuItem favoriteItem = menu.findItem(R.id.menu_favorite);
			favoriteItem.setVisible(forumSession.isSignedIn());

			// The favorite icon mirrors topicState.isFavorite at the time the menu is built.
			if (ColorUtils.getContrastColor(Color
					.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
				if (topicState.isFavorite) {
					favoriteItem.setIcon(R.drawable.ic_menu_favorite_selected_dark);
				} else {
					favoriteItem.setIcon(R.drawable.ic_menu_favorite_unselected_dark);
				}
			} else {
				if (topicState.isFavorite) {
					favoriteItem.setIcon(R.drawable.ic_menu_favorite_selected_dark);
				} else {
					favoriteItem.setIcon(R.drawable.ic_menu_favorite_unselected_light);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		try {
			switch (item.getItemId()) {
			case R.id.menu_refresh : {
				// Recomputes pages from the locally held reply count without any network call; a
				// network refresh happens only through a REFRESH_PAGE_COUNT event.
				if (adapter != null) {
					// update pagecount
					if (topicState != null) {
						pageCount = topicState.replyCount / pageSize + 1;
					} else {
						pageCount = 0;
					}
					adapter.notifyDataSetChanged();

					// After a shrink, moves the pager back onto the last remaining page once the
					// adapter is notified. For example, position 3 with 2 pages becomes 1.
					if (position > pageCount - 1) {
						position = pageCount - 1;
						pager.setCurrentItem(position);
						indicator.setCurrentItem(position);
					}
				}
				break;
			}
			case R.id.menu_page : {
				showPageDialog();
				break;
			}
			case R.id.menu_moderate : {
				// labels and values are parallel lists, so the dialog index `which` selects the
				// matching action key. Each key is the same for doing and undoing, because each
				// task reads the current flag to pick the direction. For example, canClose with
				// isClosed shows OpenTopic under the key CLOSE.
				List<String> labels = new ArrayList<String>();
				final List<String> values = new ArrayList<String>();
				if (topicState.canApprove) {
					if (topicState.isApproved) {
						labels.add(getResources().getString(R.string.UnapproveTopic));
						values.add("APPROVE");
					} else {
						labels.add(getResources().getString(R.string.ApproveTopic));
						values.add("APPROVE");
					}
				}
				if (topicState.canDelete) {
					if (topicState.isDeleted) {
						labels.add(getResources().getString(R.string.UndeleteTopic));
						values.add("DELETE");
					} else {
						labels.add(getResources().getString(R.string.DeleteTopic));
						values.add("DELETE");
					}
				}
				if (topicState.canStick) {
					if (topicState.isSticky) {
						labels.add(getResources().getString(R.string.UnsticktThreadTopic));
						values.add("STICK");
					} else {
						labels.add(getResources().getString(R.string.StickTopic));
						values.add("STICK");
					}
				}
				if (topicState.canClose) {
					if (topicState.isClosed) {
						labels.add(getResources().getString(R.string.OpenTopic));
						values.add("CLOSE");
					} else {
						labels.add(getResources().getString(R.string.CloseTopic));
						values.add("CLOSE");
					}
				}

				final String[] items = new String[labels.size()];
				labels.toArray(items);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getString(R.string.Moderate));
				builder.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (values.get(which).equals("APPROVE")) {
									approveTopic();

								} else if (values.get(which).equals("CLOSE")) {
									closeTopic();

								} else if (values.get(which).equals("STICK")) {
									stickTopic();

								} else if (values.get(which).equals("DELETE")) {
									confirmDeleteTopic();
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

				break;
			}
			// The icon is flipped immediately to the opposite state, before FavoriteTask flips
			// topicState.isFavorite in the background.
			case R.id.menu_favorite : {
				// UI update
				if (ColorUtils.getContrastColor(Color
						.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
					if (topicState.isFavorite) {
						item.setIcon(R.drawable.ic_menu_favorite_unselected_dark);
					} else {
						item.setIcon(R.drawable.ic_menu_favorite_selected_dark);
					}
				} else {
					if (topicState.isFavorite) {
						item.setIcon(R.drawable.ic_menu_favorite_unselected_light);
					} else {
						item.setIcon(R.drawable.ic_menu_favorite_selected_dark);
					}
				}

				// Error is caught as well as Exception, so a failure to start the task only gets
				// logged.
				try {
					new FavoriteTask().execute();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				} catch (Error er) {
					ErrorLogger.log(er);
				}
				break;
			}
			case R.id.menu_reply : {
				// A user who is not signed in is sent to sign in instead of the reply screen.
				if (!forumSession.isSignedIn()) {
					Intent intent = new Intent(appContext,
							ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID",
							moduleId);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(appContext,
							ForumReplyPostActivity.class);
					intent.putExtra("ARG_MODULE_ID",
							moduleId);
					intent.putExtra("ARG_FORUM_ID", forumId);
					intent.putExtra("ARG_TOPIC_ID",
							topicId);
					// Started from the host activity, so the result is delivered to the activity.
					// Request code 6 and result code 1 are the values checked by onActivityResult
					// and the ReplyPostedEvent handler.
					getActivity().startActivityForResult(intent,
							6);
				}

				break;
			}
			default :
				break;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		// Every path delegates to super and returns its value, whether or not an item was handled
		// here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	public void onEventMainThread(ReplyPostedEvent replyPostedEvent) {
		// Counts one new reply after a successful reply post. For example, 19 replies at 10 per
		// page is 2 pages, and 20 replies becomes 3, so a new last page appears after the adapter
		// is notified.
		if (replyPostedEvent.requestCode == 6
				&& replyPostedEvent.resultCode == 1) {
			// add one reply
			if (topicState != null) {
				topicState.replyCount++;
				pageCount = topicState.replyCount / pageSize + 1;
			} else {
				pageCount = 0;
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.setToolbarPosition(0, false);
				}
			}
		}
	}

	public void onEventMainThread(RefreshEvent refreshEvent) {
		// Only the REFRESH_PAGE_COUNT action reloads the topic from the server. Any other action,
		// and a null event, just recomputes the page count from the local reply count.
		if (refreshEvent != null
				&& refreshEvent.action.equals("REFRESH_PAGE_COUNT")) {
			new RefreshPageCountTask().execute();
		} else {
			// update
			if (topicState != null) {
				pageCount = topicState.replyCount / pageSize + 1;
			} else {
				pageCount = 0;
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.setToolbarPosition(0, false);
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the same request and result codes as the ReplyPostedEvent handler, with the same
		// one-reply increment.
		if (requestCode == 6
				&& resultCode == 1) {
			// add one reply
			if (topicState != null) {
				topicState.replyCount++;
				pageCount = topicState.replyCount / pageSize + 1;
			} else {
				pageCount = 0;
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.setToolbarPosition(0, false);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showPageDialog() {
		try {
			ArrayList<String> pageItems = new ArrayList<String>();
			// Recomputed locally, shadowing the field, so the dialog reflects the current reply
			// count even if the field is stale.
			int pageCount = topicState.replyCount / pageSize + 1;
			for (int i = 0; i < pageCount; i++) {
				// Post numbers are 1-based and include the opening post, so the last page ends at
				// replyCount + 1. For example, 25 replies at 10 per page gives the ranges 1-10,
				// 11-20 and 21-26.
				int startPost = (pageSize * i) + 1;
				int endPost = pageSize * (i + 1);
				if (endPost > topicState.replyCount + 1) {
					endPost = topicState.replyCount + 1;
				}

				String pageItem = getResources().getString(R.string.PageLabel)
						+ " " + (i + 1) + " (" + startPost + "-" + endPost + ")";
				pageItems.add(pageItem);
			}

			CharSequence[] itemsArray = pageItems.toArray(new CharSequence[pageItems
					.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.JumpToPage));
			// The pager's current item is preselected; choosing an entry jumps the pager there and
			// closes the dialog.
			builder.setSingleChoiceItems(itemsArray, pager.getCurrentItem(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							pager.setCurrentItem(whichButton);
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under the key that onViewCreated reads back on restore; pager must already exist
		// when this runs.
		savedInstanceState.putInt("pageItem", pager.getCurrentItem());
	}

	@Override
	public void onResume() {
		try {
			// Colors the whole title with the contrast color of the action bar background; a
			// missing topic or theme value is only logged, and the old title remains.
			SpannableString s = new SpannableString(appContext.forumState.currentTopic.title);
			s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color
					.parseColor(appContext.themeManager.theme.ActionBarBgColor))),
					0,
					s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((AppCompatActivity) getActivity())
					.getSupportActionBar().setTitle(s);
		} catch (Exception ex) {
			try {
				ErrorLogger.log(ex);
			} catch (Exception ex2) {
				ErrorLogger.log(ex2);
			}
		}
		super.onResume();
		// The ad helper follows the fragment lifecycle: resumed here and paused in onPause, after
		// init in onViewCreated.
		adHelper.resume();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int i) {
		selectPage(i);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Records the selected page for later clamping and saving, expands a collapsed toolbar and
	 * reports a page view to the tracker.
	 */
	private void selectPage(int i) {
		try {
			position = i;

			if (getActivity() instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity.isToolbarCollapsed()) {
					mainActivity.setToolbarPosition(0, true);
				}
			}

			appContext.tracker
					.trackPage("ForumThread");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onPause() {
		adHelper.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Unregisters from the event bus and releases the ads before persisting the page index;
		// any failure is logged so super.onDestroy still runs.
		try {
			if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}

			adHelper.destroy();

			// save topic (lastpage)
			ForumTopic forumTopic = appContext.dataManager
					.getForumTopic(moduleId, topicId);
			if (forumTopic != null) {
				// An existing record is saved only when its last page index differs. Without a
				// record, a new one is created, keyed by module, forum and topic ids.
				if (forumTopic.getLastPageIndex() != position) {
					forumTopic.setLastPageIndex(position);
					appContext.dataManager.saveForumTopic(forumTopic);
				}
			} else {
				forumTopic = new ForumTopic();
				forumTopic.setLastPageIndex(position);
				forumTopic.setApiForumId(forumId);
				forumTopic.setApiTopicId(topicId);
				forumTopic.setModuleId(moduleId);
				appContext.dataManager.saveForumTopic(forumTopic);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		super.onDestroy();
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source,
			Intent intent) {
		// The share provider starts the selected target itself, so it is not started here. In
		// reading modes 3 and 4 this returns false.
		if (appContext.readingMode == 3
				|| appContext.readingMode == 4) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds a plain-text send intent with the title as subject, and the title followed by the
	 * topic URL from ForumCache as body; any exception yields null.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = null;
		try {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent
					.putExtra(Intent.EXTRA_SUBJECT, topicState.title);
			shareIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							topicState.title
									+ " "
									+ ForumCache
											.getTopicUrl(forumSession,
													topicId,
													topicState.title,
													topicState.forumId,
													topicState.forumTitle));

		} catch (Exception ex) {
			ErrorLogger.log(ex);
			shareIntent = null;
		}
		return shareIntent;
	}

	private void hideProgress() {
		try {
			// Guarded because tasks can finish after the view is gone.
			if (getView() != null) {
				ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progressbar);
				pb.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Has no view check; a missing view raises an exception that is caught and logged.
	 */
	private void showProgress() {
		try {
			ProgressBar pb = (ProgressBar) getView()
					.findViewById(R.id.progressbar);
			pb.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Starts the approve task; the task reads isApproved to decide whether it approves or
	 * unapproves.
	 */
	private void approveTopic() {
		try {
			new ApproveTask(topicState.topicId).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void confirmDeleteTopic() {
		try {
			// One listener serves both buttons and starts DeleteTask only for the positive one.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						new DeleteTask(topicState.topicId).execute();
					}
				}
			};
			// The dialog text follows the current flag, asking to undelete a deleted topic and to
			// delete otherwise.
			if (topicState.isDeleted) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.Undelete)
						.setMessage(R.string.UndeleteConfirmation)
						.setPositiveButton(getString(R.string.Ok), listener)
						.setNegativeButton(getString(R.string.No), listener)
						.show();
			} else {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.Delete)
						.setMessage(R.string.DeleteConfirmation)
						.setPositiveButton(getString(R.string.Ok), listener)
						.setNegativeButton(getString(R.string.No), listener)
						.show();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Starts the stick task; the task reads isSticky to decide the direction.
	 */
	private void stickTopic() {
		try {
			new StickTask(topicState.topicId).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Starts the close task; the task reads isClosed to decide whether it closes or reopens.
	 */
	private void closeTopic() {
		try {
			new CloseTask(topicState.topicId).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Creates one ForumPageFragment per page index and hands it the page size and the module,
	 * forum and topic ids through its fields.
	 */
	private final class PageAdapter extends FragmentPagerAdapter {
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			ForumPageFragment fragment = new ForumPageFragment();
			fragment.pageSize = pageSize;
			fragment.pageIndex = i;
			fragment.moduleId = moduleId;
			fragment.forumId = forumId;
			fragment.topicId = topicId;
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// recreate page fragments on every data change
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// Reads the shared pageCount, so callers must update that field before calling
			// notifyDataSetChanged. ViewPager rejects a count that changes without a notify.
			return pageCount;
		}
	}

	/**
	 * Favorite toggle run off the main thread, with the progress bar shown while it runs. A null
	 * result or an unsuccessful one shows the server message, or the service-down text when that
	 * message is empty.
	 */
	final class FavoriteTask extends AsyncLoader {
		@Override
		protected Object doInBackground() {
			return toggleFavorite();
		}

		@Override
		protected void onPostExecute(Object object) {
			ForumCache.ForumStatusResult result = (ForumCache.ForumStatusResult) object;
			hideProgress();

			if (result == null || !result.success) {
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(appContext, appContext.getString(R.string.ServiceDownMessage),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		/**
		 * The local flag is flipped first, then the matching add or remove call goes to the forum
		 * cache. An exception yields null, which onPostExecute reports as a failure.
		 */
		private ForumCache.ForumStatusResult toggleFavorite() {
			ForumCache.ForumStatusResult result = null;
			try {
				if (topicState.isFavorite) {
					topicState.isFavorite = false;
					result = appContext.forumCache
							.removeFavoriteTopic(moduleId, topicState.topicId);
				} else {
					topicState.isFavorite = true;
					result = appContext.forumCache
							.addFavoriteTopic(moduleId, topicState.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				result = null;
			}

			return result;
		}
	}

	/**
	 * Reloads the topic from the server, then rebuilds the pager from the refreshed post count.
	 */
	final class RefreshPageCountTask extends AsyncLoader {
		@Override
		protected final Object doInBackground() {
			return updateTopic();
		}

		@Override
		protected final void onPostExecute(Object object) {
			super.onPostExecute(object);
			// The fragment may have been detached while the load ran; in that case nothing touches
			// the view.
			if (!isAdded()) {
				return;
			}

			hideProgress();

			// update state
			if (appContext.forumState.currentTopic.totalPostCount - 1 != appContext.forumState.currentTopic.replyCount) {
				appContext.forumState.currentTopic.replyCount = appContext.forumState.currentTopic.totalPostCount - 1;
			}

			// update page count
			if (adapter != null) {
				// update pagecount
				if (topicState != null) {
					pageCount = topicState.replyCount / pageSize + 1;
				} else {
					pageCount = 0;
				}
				// The position is clamped before notifying and moving, so the pager never targets
				// a page that no longer exists.
				if (position > pageCount - 1) {
					position = pageCount - 1;
				}

				adapter.notifyDataSetChanged();

				pager.setCurrentItem(position);
				indicator.setCurrentItem(position);

				if (getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.setToolbarPosition(0, false);
				}
			}
		}

		@Override
		protected final void onPreExecute() {
			showProgress();
		}

		private Void updateTopic() {
			// refresh topic data
			try {
				// Only the reload's side effects are used; failures are logged and the method
				// returns null.
				appContext.forumCache.loadTopic(moduleId, topicId, 0,
						1);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}
	}

	/**
	 * Sends the pending notification for a single id, taken from the topic id in onViewCreated.
	 */
	private final class NotifyUsersTask extends AsyncLoader {
		private String postId;
		private ForumCache.ForumStatusResult result;

		public NotifyUsersTask(String postId) {
			this.postId = postId;
		}

		@Override
		protected final Object doInBackground() {
			List<String> posts = new ArrayList<String>();
			posts.add(postId);
			// The result is kept in a field because doInBackground returns null; onPostExecute
			// reads it afterwards.
			result = appContext.forumCache.notifyUsers(
					moduleId, posts);
			return null;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// Only a non-null result that reports failure produces a toast; a null result stays
			// silent.
			if (result != null && !result.success) {
				String errorMessage = appContext.getString(R.string.ServiceDownMessage);
				if (result != null && result.message != null
						&& result.message.length() > 0) {
					errorMessage = result.message;
				}
				Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPreExecute() {
		}
	}

	final class DeleteTask extends AsyncLoader {
		private String topicId;
		private ForumCache.ForumActionResult result;

		public DeleteTask(String topicId) {
			this.topicId = topicId;
		}

		@Override
		protected final Object doInBackground() {
			// Passes 2 when the topic is currently deleted and 1 otherwise, so the same task
			// either applies the deletion or undoes it.
			if (topicState.isDeleted) {
				result = appContext.forumCache
						.deleteTopic(moduleId, topicId, 2);
			} else {
				result = appContext.forumCache
						.deleteTopic(moduleId, topicId, 1);
			}


			return null;
		}

		@Override
		protected final void onPostExecute(Object object) {
			try {
				hideProgress();
				// A non-null failed result shows the server message, or the service-down text when
				// that message is empty.
				if (result != null && !result.success) {
					String errorMessage = appContext.getString(R.string.ServiceDownMessage);
					if (result != null && result.message != null
							&& result.message.length() > 0) {
						errorMessage = result.message;
					}
					Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					// On success the flag is inverted and the thread, unless already left, is left
					// by popping the back stack.
					if (topicState.isDeleted) {
						Toast.makeText(appContext, appContext.getString(R.string.TopicUndeleted), Toast.LENGTH_LONG).show();
						appContext.forumState.currentTopic.isDeleted = false;
					} else {
						Toast.makeText(appContext, appContext.getString(R.string.TopicDeleted), Toast.LENGTH_LONG).show();
						appContext.forumState.currentTopic.isDeleted = true;
					}
					if (isAdded()) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			} catch (Exception ex) {
				// Any exception while reporting is logged and shown as the generic service-down
				// message.
				ErrorLogger.log(ex);
				Toast.makeText(appContext, R.string.ServiceDownMessage, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPreExecute() {
			showProgress();
		}
	}

	private final class CloseTask extends AsyncLoader {
		private String topicId;
		private ForumCache.ForumActionResult result;

		public CloseTask(String topicId) {
			this.topicId = topicId;
		}

		@Override
		protected final Object doInBackground() {
			// Passes 2 for an already closed topic and 1 otherwise, so the task can reopen as well
			// as close.
			if (topicState.isClosed) {
				result = appContext.forumCache
						.closeTopic(moduleId, topicId, 2);
			} else {
				result = appContext.forumCache
						.closeTopic(moduleId, topicId, 1);
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object object) {
			try {
				hideProgress();
				if (result != null && !result.success) {
					String errorMessage = appContext.getString(R.string.ServiceDownMessage);
					if (result != null && result.message != null
							&& result.message.length() > 0) {
						errorMessage = result.message;
					}
					Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					// Flips topicState.isClosed directly, and the reply item reads that flag the
					// next time the menu is built.
					if (topicState.isClosed) {
						Toast.makeText(appContext, appContext.getString(R.string.TopicOpened), Toast.LENGTH_LONG).show();
						topicState.isClosed = false;
					} else {
						Toast.makeText(appContext, appContext.getString(R.string.TopicClosed), Toast.LENGTH_LONG).show();
						topicState.isClosed = true;
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				Toast.makeText(appContext, R.string.ServiceDownMessage, Toast.LENGTH_LONG)
						.show();
			}

		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPreExecute() {
			showProgress();
		}
	}

	private final class ApproveTask extends AsyncLoader {
		private String topicId;
		private ForumCache.ForumActionResult result;

		public ApproveTask(String topicId) {
			this.topicId = topicId;
		}

		@Override
		protected final Object doInBackground() {
			// Passes 2 when the topic is already approved and 1 otherwise, so the task can approve
			// or unapprove.
			if (topicState.isApproved) {
				result = appContext.forumCache
						.approveTopic(moduleId, topicId, 2);
			} else {
				result = appContext.forumCache
						.approveTopic(moduleId, topicId, 1);
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object object) {
			hideProgress();
			try {
				if (result != null && !result.success) {
					String errorMessage = appContext.getString(R.string.ServiceDownMessage);
					if (result != null && result.message != null
							&& result.message.length() > 0) {
						errorMessage = result.message;
					}
					Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					// Writes the new flag through forumState.currentTopic, which is the same
					// object as topicState unless the current topic has been replaced.
					if (topicState.isApproved) {
						Toast.makeText(appContext, appContext.getString(R.string.TopicUnapproved), Toast.LENGTH_LONG).show();
						appContext.forumState.currentTopic.isApproved = false;
					} else {
						Toast.makeText(appContext, appContext.getString(R.string.TopicApproved), Toast.LENGTH_LONG).show();
						appContext.forumState.currentTopic.isApproved = true;
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				Toast.makeText(appContext, R.string.ServiceDownMessage, Toast.LENGTH_LONG)
						.show();
			}

		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPreExecute() {
			showProgress();
		}
	}

	private final class StickTask extends AsyncLoader {
		private String topicId;
		private ForumCache.ForumActionResult result;

		public StickTask(String topicId) {
			this.topicId = topicId;
		}

		@Override
		protected final Object doInBackground() {
			// Passes 2 when the topic is already sticky and 1 otherwise, so the task can stick or
			// unstick.
			if (topicState.isSticky) {
				result = appContext.forumCache
						.stickTopic(moduleId, topicId, 2);
			} else {
				result = appContext.forumCache
						.stickTopic(moduleId, topicId, 1);
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object object) {
			hideProgress();
			try {
				if (result != null && !result.success) {
					String errorMessage = appContext.getString(R.string.ServiceDownMessage);
					if (result != null && result.message != null
							&& result.message.length() > 0) {
						errorMessage = result.message;
					}
					Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					// Reports the new state and then flips isSticky on the shared current topic,
					// which the moderate dialog reads for its next label.
					if (topicState.isSticky) {
						Toast.makeText(appContext, appContext.getString(R.string.TopicUnsticked), Toast.LENGTH_LONG).show();
						appContext.forumState.currentTopic.isSticky = false;
					} else {
						Toast.makeText(appContext, appContext.getString(R.string.TopicSticked), Toast.LENGTH_LONG).show();
						appContext.forumState.currentTopic.isSticky = true;
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				Toast.makeText(appContext, R.string.ServiceDownMessage, Toast.LENGTH_LONG)
						.show();
			}

		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPreExecute() {
			showProgress();
		}
	}
}
