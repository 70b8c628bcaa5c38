package com.wellaren.context;

/**
 * Holds the theme in force; its colours come from metadata.json.
 */
public final class ThemeManager {
	/**
	 * The built-in defaults, until AppInitializer replaces them with metadata.json's Theme.
	 */
	public Metadata.Theme theme = new Metadata.Theme();
}
