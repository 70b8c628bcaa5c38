package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.R;
import com.wellaren.helper.ForumCache.ForumStatusResult;

/**
 * Posts a reply to the topic ARG_TOPIC_ID; the result is 1, and the open topic is marked for a
 * notification.
 */
public final class ForumReplyPostActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.reply);
	}

	@Override
	protected int[] getFieldHints() {
		return new int[] { R.string.reply };
	}

	@Override
	protected ForumStatusResult submit(String[] values) {
		// Replies to the topic with a null post id.
		return appContext.forumCache.reply(moduleId, getIntent().getStringExtra("ARG_TOPIC_ID"), null, values[0]);
	}

	@Override
	protected void onSuccess(ForumStatusResult result) {
		// Marks the open topic, if there is one, for a notification. Result code 1 is neither
		// RESULT_OK (-1) nor RESULT_CANCELED (0).
		if (appContext.forumState.currentTopic != null) {
			appContext.forumState.currentTopic.notifyPending = true;
		}
		setResult(1);
		finish();
	}
}
