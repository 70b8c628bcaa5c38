/*
 * Lists the signed-in user's messages for the module given by ARG_MODULE_ID, fetched in the
 * background by ForumListActivity's loader.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;

import java.util.List;

/**
 * The signed-in user's messages.
 */
public final class ForumMessageActivity extends ForumListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.messages);
	}

	@Override
	protected List<?> load() {
		return appContext.forumCache.getMessages(moduleId);
	}
}
