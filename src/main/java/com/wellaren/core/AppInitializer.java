/*
 * Sets up app data once per process: it parses metadata.json with Gson, copies its theme into
 * ThemeManager, and seeds an Explore module when the database has no modules.
 */
package com.wellaren.core;

import com.google.gson.Gson;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Metadata;
import com.wellaren.data.Module;
import com.wellaren.util.ErrorLogger;

import java.io.InputStreamReader;
import java.io.Reader;

public final class AppInitializer {
	/**
	 * Loads metadata.json and, on the first run, stores the Explore module. Later calls do nothing.
	 */
	public static synchronized void initialize(ApplicationContext context) {
		// A non-null metadata means initialisation has already run. Together with synchronized,
		// this makes repeat calls return early.
		if (context.metadata != null) {
			return;
		}
		try {
			Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), "UTF-8");
			try {
				context.metadata = new Gson().fromJson(reader, Metadata.class);
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			// Any failure, such as a missing asset or bad JSON, is logged and replaced by the
			// default Metadata, so start-up carries on.
			ErrorLogger.log(ex);
			context.metadata = new Metadata();
		}
		context.themeManager.theme = context.metadata.Theme;

		if (context.dataManager.getModules().isEmpty()) {
			Module explore = new Module();
			explore.setType("Explore");
			explore.setName("Explore");
			explore.setGuid("Explore");
			explore.setGroupName("System");
			explore.setIsAdded(true);
			context.dataManager.insertModule(explore);
		}
	}
}
