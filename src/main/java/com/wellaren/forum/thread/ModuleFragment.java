/*
 * Presents one forum module as a set of swipeable tabs under the toolbar. onViewCreated reads the
 * ModuleId argument and the cached session, then styles the tab strip. onActivityCreated titles
 * the action bar and then either starts LoadTask or reattaches a TabsAdapter that survived.
 * LoadTask fetches the module status off the main thread; on success it builds TabsAdapter, whose
 * tab list depends on the session's flags, and restores the last tab chosen, which the pager
 * listener saves per module in the activity's preferences. A touch interception listener drags the
 * toolbar and the content layout together and settles them when the finger lifts.
 */
package com.wellaren.forum.thread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.api.forum.ForumSession;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Constants.DisplayMode;
import com.wellaren.data.Module;
import com.wellaren.explore.BaseFragment;
import com.wellaren.helper.ForumCache.ForumStatusResult;
import com.wellaren.task.AsyncLoader;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.astuetz.PagerSlidingTabStrip;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public final class ModuleFragment extends BaseFragment implements ObservableScrollViewCallbacks {

	private TextView emptyView;
	private LoadTask loadTask;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private TabsAdapter tabsAdapter;
	protected ApplicationContext appContext;
	private long moduleId;
	private Module module;
	private ForumSession forum;
	
    /**
     * Layout that wraps the pager. Its translationY is kept equal to the toolbar's, from 0 (shown)
     * down to minus the toolbar height (hidden).
     */
    private TouchInterceptionFrameLayout interceptionLayout;
    /**
     * Minimum movement in pixels before a gesture counts as horizontal, taken from the platform's
     * scaled touch slop.
     */
    private int touchSlop;
    /**
     * Scrollable view of the current tab, refreshed on every intercept check. Null means there is
     * no tab content to coordinate with.
     */
    private Scrollable scrollable;
    /**
     * True while a vertical drag is being intercepted. An ongoing drag is re-checked on each
     * intercept call and cleared on release.
     */
    private boolean dragging;
    /**
     * Direction recorded when the last drag started. settleHeader uses it, and releasing does not
     * clear it.
     */
    private ScrollState scrollDirection;
    private MainActivity mainActivity;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_forum_module, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// If the arguments or the session lookup fail, the error is logged and moduleId stays 0
		// with a null session. The module lookup and later code then use those values as they are.
		try {
			moduleId = getArguments().getLong("ModuleId");
			forum = appContext.forumCache.getSession(moduleId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
        interceptionLayout = (TouchInterceptionFrameLayout) view.findViewById(R.id.interception);
        // Drag handling is registered before the pager has any pages. Until a tab view containing
        // a Scrollable exists, the listener intercepts nothing.
        interceptionLayout.setScrollInterceptionListener(mScrollInterceptionListener);

		module = appContext.dataManager.getModule(moduleId);
		
		emptyView = (TextView) view.findViewById(R.id.emptyView);
    	emptyView.setVisibility(View.GONE);
    	
    	tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabStrip);
		tabStrip.setBackgroundColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor));
		tabStrip.setIndicatorColor(0xFF96AA39);
		tabStrip.setIndicatorHeight(8);
		// Tab text uses a color that contrasts with the action bar background, which the strip
		// also uses as its own background.
		tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)));
		tabStrip.setUnderlineColor(Color.TRANSPARENT);
		tabStrip.setUnderlineHeight(0);
		tabStrip.setDividerColor(Color.TRANSPARENT);
		tabStrip.setDividerPadding(0);
		tabStrip.setAllCaps(true);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// ViewPager raises limits below 1 to 1, so the pages next to the current one are still
		// created.
		viewPager.setOffscreenPageLimit(0); 
		// The pager stays hidden until a status load or a reattached adapter decides between
		// showing tabs and showing the empty view.
		viewPager.setVisibility(View.GONE);
		
        // Converts 4 dp to pixels for the current density; for example, it is 8 px at density 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
		
        tabStrip.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageSelected(int pos) {
				SharedPreferences pref = ModuleFragment.this.getActivity().getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// The key is per module, e.g. MF_42_PAGE_SELECTED, so each module remembers its
				// own tab. The value is a position, not a tab key. commit() writes synchronously.
				editor.putInt("MF_" + moduleId + "_PAGE_SELECTED", pos);
				editor.commit();
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The title is the module name tinted, across the whole string, in the same contrast color
		// as the tab text.
		final SpannableString spanColor = new SpannableString(module.getName());
		spanColor.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor))), 0, spanColor.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		((MainActivity) getActivity()).getSupportActionBar().setTitle(spanColor);

		// A PrimaryBgColor of exactly DARK gives the empty view light text; any other value gives
		// it dark text.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			emptyView.setTextColor(getResources().getColor(R.color.material_white_100));
		} else {
			emptyView.setTextColor(getResources().getColor(R.color.material_black_100));
		}
        
		// tabsAdapter stays null until a load succeeds. A fragment whose view is recreated after a
		// successful load keeps its adapter and skips the status load.
		if (tabsAdapter == null) {
			loadTask = new LoadTask();
			loadTask.execute();
		} else {
    		viewPager.setAdapter(tabsAdapter);
    		tabStrip.setViewPager(viewPager);
    		if (tabsAdapter == null || tabsAdapter.getCount() == 0) {
    			emptyView.setVisibility(View.VISIBLE);
    			viewPager.setVisibility(View.GONE);
    			tabStrip.setVisibility(View.GONE);
    		} else {
    			emptyView.setVisibility(View.GONE);
    			viewPager.setVisibility(View.VISIBLE);
    			tabStrip.setVisibility(View.VISIBLE);

    			SharedPreferences pref = ModuleFragment.this.getActivity().getPreferences(Activity.MODE_PRIVATE);
    			// -1 means no tab was ever selected for this module. The pager then opens at index
    			// 1, which is always BROWSE because ACCOUNT and BROWSE are the first two tabs
    			// TabsAdapter adds.
    			int pageSelected = pref.getInt("MF_" + moduleId + "_PAGE_SELECTED", -1);
    			if (pageSelected == -1) {
    				viewPager.setCurrentItem(1);
    			} else {
    				if (viewPager.getCurrentItem() != pageSelected) {
    					viewPager.setCurrentItem(pageSelected);
    				}
    			}
    		}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Whenever the screen resumes with the toolbar collapsed, MainActivity is told to put the
		// toolbar back at position 0.
		if (mainActivity.isToolbarCollapsed()) {
			mainActivity.setToolbarPosition(0, false);
		}
	}
	
    /**
     * These callbacks do nothing. Header movement comes from mScrollInterceptionListener, not from
     * scroll events of the tab content.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Snaps the header to a rest position after a drag. DOWN always animates to 0. UP hides the
     * toolbar fully when the tab content is scrolled by at least one toolbar height, and shows it
     * otherwise: with a 56 px toolbar, scrollY 120 hides it and scrollY 30 shows it. With no
     * recorded direction, a partly hidden header returns to 0, while a fully shown or fully hidden
     * one stays.
     */
    private void settleHeader(ScrollState scrollDirection) {

    	int toolbarHeight = getActivity().findViewById(R.id.toolbar).getHeight();
    	
    	// Nothing settles while no tab has a scrollable view. The interception listener then also
    	// declines every gesture.
    	if (scrollable == null) {
    		return;
    	}
        
        int scrollY = scrollable.getCurrentScrollY();
        if (scrollDirection == ScrollState.DOWN) {
            animateHeaderTo(0);
        } else if (scrollDirection == ScrollState.UP) {
            if (toolbarHeight <= scrollY) {
                animateHeaderTo(-(getActivity().findViewById(R.id.toolbar).getHeight()));
            } else {
                animateHeaderTo(0);
            }
        } else {
        	// Settle the interception layout
            if (ViewHelper.getTranslationY(interceptionLayout) != 0 &&
                    !(getView() != null && ViewHelper.getTranslationY(interceptionLayout) == -(getActivity().findViewById(R.id.toolbar).getHeight()))) {
                animateHeaderTo(0);
            }
        }
    }

    /**
     * Animates the content layout and the toolbar together, over 200 ms, from their current
     * translation to the target. Nothing runs when they are already at the target.
     */
    private void animateHeaderTo(float to) {
        if (ViewHelper.getTranslationY(interceptionLayout) != to) {
            final ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(interceptionLayout), to).setDuration(200L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float y = (Float) animation.getAnimatedValue();
                    View view = getActivity().findViewById(R.id.toolbar);
                    ViewHelper.setTranslationY(interceptionLayout, y);
                    ViewHelper.setTranslationY(view, y);
                    // While the header sits above 0, the layout is made taller by the hidden
                    // amount so its bottom still meets the bottom of the content area; for
                    // example, y -30 with content height 1000 gives a height of 1030.
                    if (y < 0) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) interceptionLayout.getLayoutParams();
                        lp.height = (int) (-y + getContentHeight()); 
                        interceptionLayout.requestLayout();
                    }
                }
            });
            animator.start();
        }
    }

    // Moves the toolbar and the content together while the user drags vertically
    private TouchInterceptionFrameLayout.TouchInterceptionListener mScrollInterceptionListener = new TouchInterceptionFrameLayout.TouchInterceptionListener() {
        @Override
        public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float dx, float dy) {
        	// Sideways gestures (past the slop and wider than tall) are left to the pager unless a
        	// drag is already running. Otherwise, a downward finger move (dy > 0) with the header
        	// partly or fully hidden starts a drag recorded as UP. An upward move (dy < 0) with
        	// the header not yet fully hidden starts a drag recorded as DOWN. Every other case
        	// clears dragging and returns false.
        	if (dragging || !(touchSlop < Math.abs(dx)) || !(Math.abs(dy) < Math.abs(dx))) {
                // The current tab's Scrollable is looked up again on each check because the
                // selected page may have changed. If there is none, nothing is intercepted.
                scrollable = getCurrentScrollable();
                if (scrollable == null) {
                    dragging = false;
                    return false;
                }
                int toolbarHeight = getActivity().findViewById(R.id.toolbar).getHeight();

                // This is the layout's translation, between minus the toolbar height and 0, not
                // the content's scroll offset.
                int scrollY = (int) ViewHelper.getTranslationY(interceptionLayout);
                boolean isDown = 0 < dy;
                boolean isUp = dy < 0;
                if (isDown) {
                    if (scrollY < 0) {
                        dragging = true;
                        scrollDirection = ScrollState.UP;
                        return true;
                    }
                } else if (isUp) {
                    if (-toolbarHeight < scrollY) {
                        dragging = true;
                        scrollDirection = ScrollState.DOWN;
                        return true;
                    }
                }
                dragging = false;
            }
            return false;
        }

        @Override
        public void onMoveMotionEvent(MotionEvent event, float dx, float dy) {
            View view = getActivity().findViewById(R.id.toolbar);
            // Adds the finger movement to the current translation and clamps the result between
            // minus the toolbar height and 0. For example, with a 56 px toolbar, translation -10
            // plus dy -60 gives -70, which is clamped to -56.
            float translationY = ViewHelper.getTranslationY(interceptionLayout) + dy;
            float minValue = -view.getHeight();
            float maxValue = 0;
            float clampedTranslationY = Math.min(maxValue, Math.max(minValue, translationY));
            
            ViewHelper.setTranslationY(interceptionLayout, clampedTranslationY);
            ViewHelper.setTranslationY(view, clampedTranslationY);

            // At 0 nothing is hidden, so the layout height is left as it is.
            if (clampedTranslationY >= 0) {
            	return;
            }
            
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) interceptionLayout.getLayoutParams();
            // Same height rule as the animation uses: hidden amount plus content height.
            lp.height = (int) (-clampedTranslationY + getContentHeight()); 
            interceptionLayout.requestLayout();
        }

        @Override
        public void onDownMotionEvent(MotionEvent ev) {
        }

        @Override
        public void onUpOrCancelMotionEvent(MotionEvent ev) {
            // Releasing ends the drag and settles the header using the direction recorded when the
            // drag started.
            dragging = false;
            settleHeader(scrollDirection);
        }
    };	
	
    /**
     * The scrollable view of the tab in view, or null while there is none. This fragment becomes
     * its callbacks, so it keeps its scroll position for settleHeader.
     */
    private Scrollable getCurrentScrollable() {
        // FragmentPagerAdapter adds its pages under this tag, built from the pager id and the
        // position, so the lookup finds the page on screen. The result is null while that page has
        // not been created.
        Fragment page = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
        Scrollable found = page == null ? null : findScrollable(page.getView());
        if (found != null) {
            found.setScrollViewCallbacks(this);
        }
        return found;
    }

    /**
     * Depth-first search that checks the view itself before its children, in order, and returns
     * the first Scrollable found. A null view, or a leaf that is not Scrollable, gives null.
     */
    private static Scrollable findScrollable(View view) {
        if (view instanceof Scrollable) {
            return (Scrollable) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Scrollable found = findScrollable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Height of the activity's content frame, or 0 once the fragment is detached. It is the base
     * for the enlarged layout height.
     */
    protected int getContentHeight() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        return activity.findViewById(android.R.id.content).getHeight();
    }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
	}
	
	/**
	 * Any failure here, such as the view not existing yet, is logged instead of thrown.
	 */
	private void showProgress() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void hideProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Started from onActivityCreated, after the view exists. onPreExecute and onPostExecute touch
	 * this fragment's views, while doInBackground only talks to the cache.
	 */
	private final class LoadTask extends AsyncLoader {

		@Override
		protected void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		protected Object doInBackground() {
			return fetchStatus();
		}

		@Override
		protected void onPostExecute(Object result) {
			ForumStatusResult status = (ForumStatusResult)result;
			// The fragment may have been removed while the load ran. In that case no view is
			// touched and the progress bar is left alone.
			if (!isAdded()) return;

			// Failure covers a null result, which fetchStatus returns for any exception, and a
			// status whose success flag is false.
			if (status == null || !status.success) {
				emptyView.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
				tabStrip.setVisibility(View.GONE);
				
				// The server's message is shown when it has text; otherwise the generic
				// forum-loading error is shown.
				String msg = "";
				if (status != null && status.message != null && status.message.length() > 0) {
					msg = status.message;
				} else {
					msg = getString(R.string.error_loading_forum);
				}
				
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			} else {
	    		// The adapter reads its tab list from the session at this point, right after the
	    		// status load.
	    		tabsAdapter = new TabsAdapter(getChildFragmentManager());
	    		viewPager.setAdapter(tabsAdapter);
	    		tabStrip.setViewPager(viewPager);
	    		if (tabsAdapter == null || tabsAdapter.getCount() == 0) {
	    			emptyView.setVisibility(View.VISIBLE);
	    			viewPager.setVisibility(View.GONE);
	    			tabStrip.setVisibility(View.GONE);
	    		} else {
	    			emptyView.setVisibility(View.GONE);
	    			viewPager.setVisibility(View.VISIBLE);
	    			tabStrip.setVisibility(View.VISIBLE);

	    			SharedPreferences pref = ModuleFragment.this.getActivity().getPreferences(Activity.MODE_PRIVATE);
	    			// Same restore rule as in onActivityCreated: the stored position, or index 1
	    			// when none was saved.
	    			int pageSelected = pref.getInt("MF_" + moduleId + "_PAGE_SELECTED", -1);
	    			if (pageSelected == -1) {
	    				viewPager.setCurrentItem(1);
	    			} else {
	    				if (viewPager.getCurrentItem() != pageSelected) {
	    					viewPager.setCurrentItem(pageSelected);
	    				}
	    			}
	    		}
			}

			// Reached after both the failure path and the success path.
			hideProgress();
		}

		@Override
		protected void onCancelled() {

		}
		
		/**
		 * Asks the cache for the module status. On success, it loads this session's auth token and
		 * user agent from preferences, sets them on the cache, and then refreshes the module. A
		 * null status throws on result.success and, like any other exception, is logged and turned
		 * into null.
		 */
		private ForumStatusResult fetchStatus() {
			ForumStatusResult result = null;
			try {
				result = appContext.forumCache.getStatus(moduleId);

				if (result.success) {
					String authToken = appContext.forumPreferences.getAuthToken(forum);
					String userAgent = appContext.forumPreferences.getUserAgent(forum);
					
					appContext.forumCache.setCredentials(authToken, userAgent);
					appContext.forumCache.refresh(moduleId);
				}
			} catch (Exception e) {
				// Log error
				ErrorLogger.log(e);
				result = null;
			}
			return result;
		}
	}

	/**
	 * Builds the tab list once, in its constructor, from the session. titles and tabKeys are
	 * parallel lists, so index i is both a tab's label and the key that getItem switches on.
	 */
	public final class TabsAdapter extends FragmentPagerAdapter {
		private final ArrayList<String> titles;
		private final ArrayList<String> tabKeys;

		public TabsAdapter(FragmentManager fm) {
			super(fm);
			titles = new ArrayList<String>();
			tabKeys = new ArrayList<String>();
			
			// ACCOUNT and BROWSE always come first, at positions 0 and 1. TIMELINE follows when a
			// timeline flag is present and not 0. SUBSCRIBED, PARTICIPATED (with forum info,
			// unless its flag is 0) and UNREAD (with unread items) are added only for a subscribed
			// session. For example, a subscribed session without forum info but with unread items
			// gets ACCOUNT, BROWSE, SUBSCRIBED, UNREAD.
			titles.add(getString(R.string.forum_home));
			tabKeys.add("ACCOUNT");

			titles.add(getString(R.string.browse));
			tabKeys.add("BROWSE");
			
			if (forum.forumInfo != null && forum.forumInfo.timelineFlag != null && !forum.forumInfo.timelineFlag.equals("0")) {
				titles.add(getString(R.string.timeline));
				tabKeys.add("TIMELINE");				
			}
			
			if (forum.isSubscribed()) {
				titles.add(getString(R.string.subscribed));
				tabKeys.add("SUBSCRIBED");
			}

			if (forum.isSubscribed() && forum.forumInfo != null && (forum.forumInfo.participatedFlag == null || !forum.forumInfo.participatedFlag.equals("0"))) {
				titles.add(getString(R.string.participated));
				tabKeys.add("PARTICIPATED");				
			}

			if (forum.isSubscribed() && forum.hasUnread()) {
				titles.add(getString(R.string.unread));
				tabKeys.add("UNREAD");				
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each call makes a new retained fragment with its own arguments. ACCOUNT passes the
			// module under ARG_MODULE_ID and BROWSE passes it under ModuleId. A key with no branch
			// would return null, but the constructor adds only keys handled here.
			Fragment fragment = null;
			String tabKey = tabKeys.get(position);
			
			 if (tabKey.equals("ACCOUNT")) {
				 ForumHomeFragment homeFragment = new ForumHomeFragment();
				 Bundle homeArgs = new Bundle();
				 homeArgs.putLong("ARG_MODULE_ID", moduleId);
				 homeFragment.setArguments(homeArgs);
				 homeFragment.setRetainInstance(true);
				 fragment = homeFragment;
			 } else if (tabKey.equals("BROWSE")) {
				 BrowseFragment browseFragment = new BrowseFragment();
				 Bundle browseArgs = new Bundle();
				 browseArgs.putLong("ModuleId", moduleId);
				 browseFragment.setArguments(browseArgs);
				 browseFragment.setRetainInstance(true);
				 fragment = browseFragment;
			} else if (tabKey.equals("TIMELINE")) {
				TopicListFragment timelinePostFragment = new TopicListFragment();
				Bundle timelinePostArgs = new Bundle();
				timelinePostArgs.putLong("ARG_MODULE_ID", moduleId);
				timelinePostArgs.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Timeline);
				timelinePostFragment.setArguments(timelinePostArgs);
				timelinePostFragment.setRetainInstance(true);
				fragment = timelinePostFragment;
			} else if (tabKey.equals("SUBSCRIBED")) {
				 // SUBSCRIBED gets a host fragment that nests its own topic list, rather than a
				 // list directly.
				 TopicHostFragment subscribedPostFragment = new TopicHostFragment();
				 Bundle subscribedPostArgs = new Bundle();
				 subscribedPostArgs.putLong("ARG_MODULE_ID", moduleId);
				 subscribedPostArgs.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Subscribed);
				 subscribedPostFragment.setArguments(subscribedPostArgs);
				 subscribedPostFragment.setRetainInstance(true);
				 fragment = subscribedPostFragment;
			 } else if (tabKey.equals("PARTICIPATED")) {
				 TopicListFragment participatedPostFragment = new TopicListFragment();
				 Bundle participatedPostArgs = new Bundle();
				 participatedPostArgs.putLong("ARG_MODULE_ID", moduleId);
				 participatedPostArgs.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Participated);
				 // The participated list also receives the session user's name and id.
				 participatedPostArgs.putString("ARG_USER_NAME", forum.user.userName);
				 participatedPostArgs.putString("ARG_USER_ID", forum.user.userId);
				 participatedPostFragment.setArguments(participatedPostArgs);
				 participatedPostFragment.setRetainInstance(true);
				 fragment = participatedPostFragment;
			} else if (tabKey.equals("UNREAD")) {
				 TopicListFragment unreadPostFragment = new TopicListFragment();
				 Bundle unreadPostArgs = new Bundle();
				 unreadPostArgs.putLong("ARG_MODULE_ID", moduleId);
				 unreadPostArgs.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Unread);
				 unreadPostFragment.setArguments(unreadPostArgs);
				 unreadPostFragment.setRetainInstance(true);
				 fragment = unreadPostFragment;
			}

			return fragment;
		}
	}
}
