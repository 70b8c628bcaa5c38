/*
 * Lists a forum's topics for the display mode and the optional user id taken from the arguments. A
 * tap hands the topic to MainActivity.
 */
package com.wellaren.forum.thread;

import android.os.Bundle;
import android.view.View;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.Constants.DisplayMode;
import com.wellaren.core.forum.ForumTopicState;
import com.wellaren.task.ListLoader;

import java.util.List;

/**
 * A forum's topics of one DisplayMode (ARG_DISPLAY_MODE); a tap opens the thread.
 */
public class TopicListFragment extends ForumListFragment {
	protected long moduleId;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Set before super.onViewCreated because that call runs load. "ModuleId" is used when
		// present, otherwise "ARG_MODULE_ID", and getLong gives 0 when neither key exists.
		moduleId = getArguments().getLong(getArguments().containsKey("ModuleId") ? "ModuleId" : "ARG_MODULE_ID");
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void load() {
		new ListLoader(getView()) {
			@Override
			protected List<?> load() {
				return appContext.forumCache.getTopics(moduleId,
						(DisplayMode) getArguments().getSerializable("ARG_DISPLAY_MODE"),
						getArguments().getString("ARG_USER_ID"));
			}
		}.execute();
	}

	@Override
	protected void onListItemClick(Object item) {
		((MainActivity) getActivity()).openTopic(moduleId, (ForumTopicState) item);
	}
}
