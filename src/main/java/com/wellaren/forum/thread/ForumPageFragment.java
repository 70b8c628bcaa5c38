package com.wellaren.forum.thread;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.wellaren.R;
import com.wellaren.api.forum.ForumPost;
import com.wellaren.core.RefreshEvent;
import com.wellaren.helper.ForumCache.ForumStatusResult;
import com.wellaren.task.AsyncLoader;
import com.wellaren.task.ListLoader;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * One page of a topic's posts. A tap on a post offers Reply, and Edit where the user may edit it.
 */
public final class ForumPageFragment extends ForumListFragment {
	/**
	 * These fields are not read from arguments, and load passes them to loadTopic as they stand.
	 * moduleId is unboxed there, so it must be set before the view is made.
	 */
	int pageSize;
	int pageIndex;
	Long moduleId;
	String forumId;
	String topicId;

	/**
	 * The worker thread replaces this list, and findItem reads it on the main thread. It is
	 * volatile so findItem sees the latest page.
	 */
	private volatile List<ForumPost> posts = new ArrayList<ForumPost>();

	@Override
	protected void onListItemClick(Object item) {
		showPostActions((ForumPost) item);
	}

	@Override
	protected void load() {
		new ListLoader(getView()) {
			@Override
			protected List<?> load() {
				// If loadTopic throws, AsyncLoader catches it and posts keeps the previous page.
				posts = appContext.forumCache.loadTopic(moduleId, topicId, pageIndex, pageSize);
				return posts;
			}
		}.execute();
	}

	/** The loaded post with this id, or null. */
	ForumPost findItem(String postId) {
		for (ForumPost post : posts) {
			// Each loaded post's postId must not be null.
			if (post.postId.equals(postId)) {
				return post;
			}
		}
		return null;
	}

	private void showPostActions(final ForumPost post) {
		// Reply is always item 0 and Edit, when present, is item 1. The click handler relies on
		// this order.
		String[] actions = post.canEdit ? new String[] { getString(R.string.reply), getString(R.string.edit) }
				: new String[] { getString(R.string.reply) };
		new AlertDialog.Builder(getActivity()).setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The handler is made on the main thread, so the runnable runs on a later turn of
				// the main looper, after this click returns.
				new Handler().post(which == 0 ? new InputDialogRunnable(ForumPageFragment.this, post.postId)
						: new EditDialogRunnable(ForumPageFragment.this, post.postId, post));
			}
		}).show();
	}

	/** Sends a post's text to the server in the background; a refusal is shown. */
	private abstract class PostTask extends AsyncLoader {
		protected final String postId;
		protected final String body;

		PostTask(String postId, String body) {
			this.postId = postId;
			this.body = body;
		}

		protected abstract void onSent();

		@Override
		protected void onPostExecute(Object data) {
			// reply and editPost turn a RetrofitError into a failed result, so a network failure
			// arrives here with its message.
			ForumStatusResult result = (ForumStatusResult) data;
			if (result.success) {
				onSent();
			} else {
				// A null or empty message falls back to ServiceDownMessage. The toast uses the
				// application context, so it outlives the fragment.
				Toast.makeText(appContext, !TextUtils.isEmpty(result.message) ? result.message
						: getString(R.string.ServiceDownMessage), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Posts a reply to a post, then has the thread count its pages again. */
	final class ReplyTask extends PostTask {
		ReplyTask(String postId, String body) {
			super(postId, body);
		}

		@Override
		protected Object doInBackground() {
			return appContext.forumCache.reply(moduleId, topicId, postId, body);
		}

		@Override
		protected void onSent() {
			// A reply can add a page, so the thread recounts its pages. This page is not reloaded
			// here.
			EventBus.getDefault().post(new RefreshEvent("REFRESH_PAGE_COUNT"));
		}
	}

	/** Edits a post, then loads the page again. */
	final class EditTask extends PostTask {
		EditTask(String postId, String body) {
			super(postId, body);
		}

		@Override
		protected Object doInBackground() {
			return appContext.forumCache.editPost(moduleId, postId, body);
		}

		@Override
		protected void onSent() {
			// Sending can outlast the view, and ListLoader cannot run without one.
			if (getView() != null) {
				load();
			}
		}
	}
}
