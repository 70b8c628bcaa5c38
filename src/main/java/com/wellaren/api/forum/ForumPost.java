/*
 * A post in a topic, shown in lists as "author: body".
 */
package com.wellaren.api.forum;

public final class ForumPost {
	public String postId;
	public String authorName;
	public String body;
	public boolean canEdit;

	@Override
	public String toString() {
		return authorName + ": " + body;
	}
}
