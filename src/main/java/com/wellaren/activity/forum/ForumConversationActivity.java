/*
 * Lists the conversations of the module given by ARG_MODULE_ID, under the Conversations title.
 * ForumListActivity's loader fetches them in the background.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;

import java.util.List;

/**
 * The signed-in user's conversations.
 */
public final class ForumConversationActivity extends ForumListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.conversations);
	}

	@Override
	protected List<?> load() {
		return appContext.forumCache.getConversations(moduleId);
	}
}
