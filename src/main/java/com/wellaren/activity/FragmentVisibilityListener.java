package com.wellaren.activity;

import android.support.v4.app.Fragment;

/**
 * Told when its fragment becomes the page the user sees: the toolbar is shown again.
 */
public final class FragmentVisibilityListener {
	private final MainActivity activity;
	private final Fragment fragment;

	public FragmentVisibilityListener(MainActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * Moves the toolbar back to 0 with animation. It acts only while the fragment is attached and
	 * the toolbar is shifted.
	 */
	public void onVisible() {
		if (fragment.isAdded() && activity.isToolbarCollapsed()) {
			activity.setToolbarPosition(0, true);
		}
	}
}
