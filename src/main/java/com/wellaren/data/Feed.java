/*
 * A mutable record of one feed row: its own id, the id of the module it belongs to, a guid, link,
 * title and a user-created flag. It has accessors only and does no checks. The Long ids stay null
 * until set, and AddressListFragment fills one from a new module's guid and address.
 */
package com.wellaren.data;

public final class Feed {
	private Long feedId;
	private Long moduleId;
	private String guid;
	private String link;
	private String title;
	private boolean isCreatedByUser;

	public Long getFeedId() { return feedId; }
	public void setFeedId(Long feedId) { this.feedId = feedId; }
	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public boolean getIsCreatedByUser() { return isCreatedByUser; }
	public void setIsCreatedByUser(boolean isCreatedByUser) { this.isCreatedByUser = isCreatedByUser; }
}
