package com.wellaren.core.forum;

/**
 * A topic as the server describes it for the signed-in user, plus the app's notifyPending flag.
 */
public final class ForumTopicState {
	public String topicId;
	public String forumId;
	public String forumTitle;
	public String title;
	public int replyCount;
	public int totalPostCount;
	public boolean isDeleted;
	public boolean isClosed;
	public boolean isApproved;
	public boolean isSticky;
	public boolean isFavorite;
	public boolean canDelete;
	public boolean canApprove;
	public boolean canMove;
	public boolean canStick;
	public boolean canClose;
	/**
	 * Transient, so Gson neither reads nor writes it. ForumReplyPostActivity sets it after a
	 * successful reply.
	 */
	public transient boolean notifyPending;

	@Override
	public String toString() {
		return title;
	}
}
