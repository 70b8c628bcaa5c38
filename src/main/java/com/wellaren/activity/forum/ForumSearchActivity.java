/*
 * Lists the search results for the ARG_SEARCH_QUERY extra in the module given by ARG_MODULE_ID.
 * The query is passed as it stands, so null is passed when the extra is missing.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;

import java.util.List;

/**
 * Topics matching ARG_SEARCH_QUERY.
 */
public final class ForumSearchActivity extends ForumListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.search);
	}

	@Override
	protected List<?> load() {
		return appContext.forumCache.search(moduleId, getIntent().getStringExtra("ARG_SEARCH_QUERY"));
	}
}
