package com.wellaren.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Files downloaded earlier, kept under the app's cache folder by name.
 */
public final class FileCache {
	private final File folder;

	public FileCache(Context context) {
		folder = new File(context.getCacheDir(), "files");
		// The result is ignored; mkdirs returns false when the folder already exists.
		folder.mkdirs();
	}

	public boolean contains(String fileName) {
		// isFile, so a directory with that name does not count as cached.
		return new File(folder, fileName).isFile();
	}

	public Drawable getDrawable(String fileName) {
		// createFromPath gives null when the file is missing or cannot be decoded.
		return Drawable.createFromPath(new File(folder, fileName).getPath());
	}
}
