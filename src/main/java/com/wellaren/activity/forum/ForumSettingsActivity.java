/*
 * Shows a single checkbox bound to the per-module mute flag in ForumPreferences. It starts from
 * the stored value, and each toggle is written straight back, so there is no separate save step.
 * The module id falls back to 0 when ARG_MODULE_ID is absent.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

/**
 * The forum's own settings (ARG_MODULE_ID): muting its notifications.
 */
public final class ForumSettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		CheckBox mute = new CheckBox(this);
		mute.setText(R.string.mute_notifications);
		mute.setChecked(appContext.forumPreferences.isNotifyMuted(moduleId));
		// The listener is attached after setChecked, so loading the stored value does not write it
		// back again.
		mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				appContext.forumPreferences.setNotifyMuted(moduleId, checked);
			}
		});
		setContentView(mute);
		setTitle(R.string.forum_settings);
	}
}
