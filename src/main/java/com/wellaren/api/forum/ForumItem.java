package com.wellaren.api.forum;

/**
 * A named entry that the server lists: a forum, a message, a conversation or a statistic.
 */
public final class ForumItem {
	public String id;
	public String title;
	public String subtitle;

	@Override
	public String toString() {
		// Title alone when there is no subtitle, otherwise title and subtitle on two lines.
		return subtitle == null ? title : title + "\n" + subtitle;
	}
}
