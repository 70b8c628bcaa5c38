package com.wellaren.core.forum;

/**
 * Forum state shared by the screens: the topic that is open.
 */
public final class ForumState {
	/**
	 * Volatile, so a write on one thread is seen by others. It may be null, and readers check for
	 * that.
	 */
	public volatile ForumTopicState currentTopic;
}
