/*
 * Builds a tabbed explore screen. Once the view exists, it fills two parallel lists of tab titles
 * and tab type keys. The Source tab always comes first, and the Feed, Podcast and Forum tabs
 * depend on metadata settings. A nested pager adapter reads both lists by index for the page
 * count, the titles and the fragment to create, so the lists must keep the same length and order.
 * The tab strip takes its colors from the theme's action bar color and is hidden when there is
 * only one tab.
 */
package com.wellaren.explore;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ColorUtils;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public final class ExploreFragment extends BaseFragment {

	/**
	 * Set in onCreate; onViewCreated reads its metadata and theme, so that call order is required.
	 */
	protected ApplicationContext applicationContext;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private ExplorePagerAdapter pagerAdapter;
	/**
	 * Parallel with tabTypes: the entry at index i in each list describes page i.
	 */
	private List<String> titles;
	private List<String> tabTypes;

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(2130903154, null);
	}

	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Fresh lists are made on every view creation, so the tabs reflect the current settings
		// and do not grow on repeated calls.
		titles = new ArrayList<String>();
		tabTypes = new ArrayList<String>();
		titles.add(this.getString(R.string.sources));
		// Always present and first; getItem maps this key to ModuleListFragment through its final
		// else branch.
		tabTypes.add("Source");
		// Feed and Podcast are enabled together, so with both flags on there are four tabs:
		// Source, Feed, Podcast, Forum.
		if (applicationContext.metadata.MetadataSetting.IsAllowExploreFeed) {
			titles.add(this.getString(R.string.feeds));
			tabTypes.add("Feed");
			titles.add(this.getString(R.string.podcasts));
			tabTypes.add("Podcast");
		}
		if (applicationContext.metadata.MetadataSetting.IsAllowExploreForum) {
			titles.add(this.getString(R.string.forums));
			tabTypes.add("Forum");
		}
		
		
		tabStrip = (PagerSlidingTabStrip)view.findViewById(R.id.tabStrip);
		tabStrip.setBackgroundColor(Color.parseColor(applicationContext.themeManager.theme.ActionBarBgColor));
		tabStrip.setIndicatorColor(0xFF96AA39);
		tabStrip.setIndicatorHeight(8);

		// set tab text color
		int tabColor = ColorUtils.getContrastColor(Color.parseColor(applicationContext.themeManager.theme.ActionBarBgColor));
		tabStrip.setTextColor(tabColor);
		tabStrip.setUnderlineColor(Color.TRANSPARENT);
		tabStrip.setUnderlineHeight(0);
		tabStrip.setDividerColor(Color.TRANSPARENT);
		tabStrip.setDividerPadding(0);
		tabStrip.setAllCaps(true);


		// With both flags off only the Source tab remains, so the strip is hidden because there is
		// nothing to switch between.
		if (titles.size() <= 1) {
			tabStrip.setVisibility(View.GONE);
		} else {
			tabStrip.setVisibility(View.VISIBLE);
		}

		viewPager = (ViewPager)view.findViewById(R.id.pager);
		// A limit of 5 exceeds the maximum of four pages, so every tab fragment stays alive once
		// it has been created.
		viewPager.setOffscreenPageLimit(5);		
		pagerAdapter = new ExplorePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Converts 4 dp to pixels for the screen density, e.g. 8 px at a density of 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		// Must come after setAdapter, since the strip builds its tabs from the pager's adapter.
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {

			}

		});

	}


	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	public final class ExplorePagerAdapter extends FragmentPagerAdapter {
		public ExplorePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public final CharSequence getPageTitle(int position) {
			// Indexes titles directly; valid positions run from 0 to getCount() minus one.
			return titles.get(position);
		}
		public final int getCount() {
			return titles.size();
		}
		/**
		 * The fragment is chosen by the tab key at this position; any key other than Feed, Podcast
		 * or Forum, including Source, gets a ModuleListFragment. Each fragment receives an empty
		 * argument bundle and is retained across configuration changes.
		 */
		public final Fragment getItem(int position) {
			Fragment fragment = null;
			String tabType = tabTypes.get(position);
			if (tabType.equals("Feed")) {
				fragment = new FeedFragment();
				Bundle bundle = new Bundle();
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			}
			else if (tabType.equals("Podcast")) {
				fragment = new ItunesSearchFragment();
				Bundle bundle = new Bundle();
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			}
			else if (tabType.equals("Forum")) {
				fragment = new ForumFragment();
				Bundle bundle = new Bundle();
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			}
			else {
				fragment = new ModuleListFragment();
				Bundle bundle = new Bundle();
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			}
			return fragment;
		}

	}


}
