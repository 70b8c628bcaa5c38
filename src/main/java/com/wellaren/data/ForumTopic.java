/*
 * A plain holder that pairs a local id and an owning module id with the forum API's own forum and
 * topic ids, both kept as strings. It also keeps an int page index that starts at 0. The setters
 * accept any value, and nothing compares the index with a page count.
 */
package com.wellaren.data;

/**
 * What the app remembers of a forum topic: the page last seen.
 */
public final class ForumTopic {
	private Long forumTopicId;
	private Long moduleId;
	private String apiForumId;
	private String apiTopicId;
	private int lastPageIndex;

	public Long getForumTopicId() { return forumTopicId; }
	public void setForumTopicId(Long forumTopicId) { this.forumTopicId = forumTopicId; }
	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getApiForumId() { return apiForumId; }
	public void setApiForumId(String apiForumId) { this.apiForumId = apiForumId; }
	public String getApiTopicId() { return apiTopicId; }
	public void setApiTopicId(String apiTopicId) { this.apiTopicId = apiTopicId; }
	public int getLastPageIndex() { return lastPageIndex; }
	public void setLastPageIndex(int lastPageIndex) { this.lastPageIndex = lastPageIndex; }
}
