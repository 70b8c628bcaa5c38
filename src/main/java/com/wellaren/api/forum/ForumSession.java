/*
 * Per-module connection state. The feature checks read forumInfo flags and count a flag as on only
 * when it is exactly "1"; any other value, a null flag or forumInfo not yet loaded gives false.
 * forumInfo and user are volatile, so values set on a background thread become visible to the UI
 * thread. The mute state is not cached here but read from preferences on each call.
 */
package com.wellaren.api.forum;

import com.wellaren.core.forum.ForumPreferences;

/**
 * One forum module's connection: its address, the forum's settings and the signed-in user.
 */
public final class ForumSession {
	public final long moduleId;
	public final String address;
	public volatile ForumInfo forumInfo;
	public volatile ForumUser user;
	private final ForumPreferences preferences;

	public ForumSession(long moduleId, String address, ForumPreferences preferences) {
		this.moduleId = moduleId;
		this.address = address;
		this.preferences = preferences;
	}

	private boolean isOn(String flag) {
		return "1".equals(flag);
	}

	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchEnabled() {
		return forumInfo != null && isOn(forumInfo.guestSearchFlag);
	}

	public boolean isMemberListDisabled() {
		return forumInfo != null && isOn(forumInfo.memberListDisabledFlag);
	}

	public boolean isMessageEnabled() {
		return forumInfo != null && isOn(forumInfo.messageFlag);
	}

	public boolean isConversationEnabled() {
		return forumInfo != null && isOn(forumInfo.conversationFlag);
	}

	/** Whether the user can have subscribed topics: signed in on a forum that offers them. */
	public boolean isSubscribed() {
		// Unlike the other flags, this also requires a signed-in user.
		return isSignedIn() && forumInfo != null && isOn(forumInfo.subscribeFlag);
	}

	public boolean hasUnread() {
		return forumInfo != null && isOn(forumInfo.unreadFlag);
	}

	public boolean isNotifySupported() {
		return forumInfo != null && isOn(forumInfo.notifyFlag);
	}

	public boolean isNotifyMuted() {
		return preferences.isNotifyMuted(moduleId);
	}
}
