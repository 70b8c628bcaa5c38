package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
	@Test
	public void startShowsExploreTabsUnderToolbar() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PagerSlidingTabStrip strip = (PagerSlidingTabStrip) activity.findViewById(R.id.tabStrip);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(Arrays.asList("Sources", "Feeds", "Podcasts", "Forums"),
				Screen.texts(strip).subList(0, 4));
		int[] bar = new int[2], tabs = new int[2];
		activity.findViewById(R.id.toolbar).getLocationOnScreen(bar);
		strip.getLocationOnScreen(tabs);
		assertTrue(tabs[1] >= bar[1] + activity.findViewById(R.id.toolbar).getHeight());
	}
}
