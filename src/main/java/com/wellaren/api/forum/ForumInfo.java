package com.wellaren.api.forum;

/**
 * The forum's settings as its server reports them; each flag is "0" or "1".
 */
public final class ForumInfo {
	/**
	 * ForumSession counts a flag as on only when it equals "1". Null or any other text is off.
	 */
	public String timelineFlag;
	public String participatedFlag;
	public String subscribeFlag;
	public String unreadFlag;
	public String signUpFlag;
	public String guestSearchFlag;
	public String guestMemberListFlag;
	public String memberListDisabledFlag;
	public String messageFlag;
	public String conversationFlag;
	public String notifyFlag;
	public String notifyMessage;
}
