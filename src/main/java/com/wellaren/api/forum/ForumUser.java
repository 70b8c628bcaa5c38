/*
 * A forum member, shown in lists by their user name.
 */
package com.wellaren.api.forum;

public final class ForumUser {
	public String userId;
	public String userName;
	public String avatarUrl;

	@Override
	public String toString() {
		return userName;
	}
}
