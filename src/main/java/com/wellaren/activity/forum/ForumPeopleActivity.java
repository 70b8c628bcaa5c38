/*
 * Lists the members of the forum given by ARG_MODULE_ID, fetched in the background by
 * ForumListActivity's loader.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;

import java.util.List;

/**
 * The forum's members.
 */
public final class ForumPeopleActivity extends ForumListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.members);
	}

	@Override
	protected List<?> load() {
		return appContext.forumCache.getMembers(moduleId);
	}
}
