/*
 * Stand-in for the thread screen's ad helper: no ad network is reached, and no ad is shown in the
 * container it is given.
 */
package com.wellaren.helper;

import android.app.Activity;
import android.view.ViewGroup;

public final class ThreadAdHelper {
	public ThreadAdHelper(Activity activity) {
	}

	public void init(ViewGroup container) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
