package com.wellaren.forum.thread;

import com.wellaren.api.forum.ForumItem;
import com.wellaren.task.ListLoader;

import java.util.List;

/**
 * The forum's forums (arg "ModuleId"); a tap lists that forum's topics, and a topic tap opens
 * the thread.
 */
public final class BrowseFragment extends TopicListFragment {
	/**
	 * While this is null the list shows the forums. A forum tap sets it, and the same list then
	 * shows that forum's topics.
	 */
	private String forumId;

	@Override
	protected void load() {
		new ListLoader(getView()) {
			@Override
			protected List<?> load() {
				return forumId == null ? appContext.forumCache.getForums(moduleId)
						: appContext.forumCache.getTopics(moduleId, forumId);
			}
		}.execute();
	}

	@Override
	protected void onListItemClick(Object item) {
		// Topics are not ForumItems, so they go to TopicListFragment, which opens the thread.
		if (item instanceof ForumItem) {
			forumId = ((ForumItem) item).id;
			load();
		} else {
			super.onListItemClick(item);
		}
	}
}
