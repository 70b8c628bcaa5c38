package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.task.ListLoader;

import java.util.List;

/**
 * A forum screen that shows one list from the forum's server (ARG_MODULE_ID) as plain text.
 */
public abstract class ForumListActivity extends AppCompatActivity {
	protected ApplicationContext appContext;
	protected long moduleId;

	/** Runs in the background. */
	protected abstract List<?> load();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		// Without ARG_MODULE_ID the module id is 0.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		setContentView(R.layout.frag_list);
		// The loader is given the root content view, and it calls the subclass's load, so a
		// subclass only supplies the list.
		new ListLoader(findViewById(android.R.id.content)) {
			@Override
			protected List<?> load() {
				return ForumListActivity.this.load();
			}
		}.execute();
	}
}
