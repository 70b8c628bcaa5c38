/*
 * Creates the app-wide helpers once per process and exposes them as public fields for the
 * activities to reach through getApplicationContext.
 */
package com.wellaren.context;

import android.app.Application;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.core.AppInitializer;
import com.wellaren.core.forum.ForumPreferences;
import com.wellaren.core.forum.ForumState;
import com.wellaren.data.DataManager;
import com.wellaren.helper.FileCache;
import com.wellaren.helper.ForumCache;
import com.wellaren.util.Tracker;

import java.util.Locale;

/**
 * The application: creates and holds the app's shared parts.
 */
public class ApplicationContext extends Application {
	public Metadata metadata;
	public ThemeManager themeManager;
	public DataManager dataManager;
	public Tracker tracker;
	public FileCache fileCache;
	public ForumCache forumCache;
	public ForumPreferences forumPreferences;
	public ForumState forumState;
	public Settings settings;
	public boolean isRtl;
	public int readingMode;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fresco is initialised before anything else.
		Fresco.initialize(this);
		themeManager = new ThemeManager();
		dataManager = new DataManager(this);
		tracker = new Tracker();
		fileCache = new FileCache(this);
		settings = new Settings(this);
		forumPreferences = new ForumPreferences(this);
		forumState = new ForumState();
		forumCache = new ForumCache(this);
		isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
		// Runs last because it writes themeManager.theme and reads dataManager, which must exist
		// by then. It also sets metadata, which stays null until it runs.
		AppInitializer.initialize(this);
	}
}
