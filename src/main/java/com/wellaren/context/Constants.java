package com.wellaren.context;

public final class Constants {
	/**
	 * Which topics a topic list shows.
	 */
	public enum DisplayMode {
		/**
		 * Each mode has a like-named flag in ForumInfo.
		 */
		Timeline, Subscribed, Participated, Unread
	}
}
