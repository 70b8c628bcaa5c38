package com.wellaren.context;

/**
 * The app's bundled settings, read from assets/metadata.json by AppInitializer.
 */
public final class Metadata {
	/**
	 * Field names are the JSON keys, capitalised as written. Gson keeps these initial values for
	 * keys the file lacks.
	 */
	public Setting MetadataSetting = new Setting();
	public Theme Theme = new Theme();

	public static final class Setting {
		public boolean IsAllowExploreFeed;
		public boolean IsAllowExploreForum;
	}

	public static final class Theme {
		public String ActionBarBgColor = "#3F51B5";
		public String PrimaryBgColor = "LIGHT";
	}
}
