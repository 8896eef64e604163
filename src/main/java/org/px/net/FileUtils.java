/*
 * Maps items to their files in app storage and splits the ';'-joined part lists.
 */
package org.px.net;

import android.content.Context;

import java.io.File;

public class FileUtils {
	// files/<id>/<name>, the folder made
	public static File fileFor(Context c, String name, int id) {
		File dir = new File(c.getFilesDir(), String.valueOf(id));
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Gives null for null or empty input, which DownloadListener counts as no parts; sep is a
	 * regex for String.split, so "a;b" gives [a, b].
	 */
	public static String[] split(String s, String sep) {
		if (s == null || s.length() == 0) {
			return null;
		}
		return s.split(sep);
	}

	// the item's main file, as DownloadController names it
	public static String fileNameFor(DownloadItem item) {
		return "jj" + Constants.FILE_SUFFIX;
	}

	public static boolean isDownloaded(Context c, String fileName) {
		return c.getFileStreamPath(fileName).exists();
	}
}
