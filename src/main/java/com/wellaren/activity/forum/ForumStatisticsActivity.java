/*
 * Lists the forum's statistics for the module given by ARG_MODULE_ID, fetched in the background by
 * ForumListActivity's loader.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;

import java.util.List;

/**
 * The forum's counts.
 */
public final class ForumStatisticsActivity extends ForumListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.statistics);
	}

	@Override
	protected List<?> load() {
		return appContext.forumCache.getStatistics(moduleId);
	}
}
