/*
 * Shows the profile lines of one member, fetched in the background. The user name and id come from
 * intent extras, and getStringExtra yields null for a missing extra.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;

import java.util.List;

/**
 * A member's profile (ARG_USER_NAME, ARG_USER_ID).
 */
public final class ForumProfileActivity extends ForumListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.profile);
	}

	@Override
	protected List<?> load() {
		return appContext.forumCache.getProfile(moduleId, getIntent().getStringExtra("ARG_USER_NAME"),
				getIntent().getStringExtra("ARG_USER_ID"));
	}
}
