package com.wellaren.forum.thread;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Constants.DisplayMode;
import com.wellaren.core.forum.ForumTopicState;
import com.wellaren.explore.BaseFragment;
import com.wellaren.task.ListLoader;

import java.util.List;

/**
 * A forum's topics of one DisplayMode (ARG_DISPLAY_MODE); a tap opens the thread.
 */
public class TopicListFragment extends BaseFragment {
	protected ApplicationContext appContext;
	protected long moduleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		moduleId = getArguments().getLong(getArguments().containsKey("ModuleId") ? "ModuleId" : "ARG_MODULE_ID");
		((AdapterView<?>) view.findViewById(R.id.list_view)).setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
						onListItemClick(parent.getItemAtPosition(position));
					}
				});
		load();
	}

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

	protected void onListItemClick(Object item) {
		((MainActivity) getActivity()).openTopic(moduleId, (ForumTopicState) item);
	}
}
