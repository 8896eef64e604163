package org.px.net;

import android.app.Activity;
import android.os.Handler;

import org.px.pp.download.DownloadEntry;

public class DownloadListener {
	// messages to the handler: arg1 is the item's id, arg2 the percent
	static final int PROGRESS = 0, COMPLETE = 1, FROM_CACHE = 2, ITEM_DONE = 3;
	private Activity activity;
	private DownloadItem item;
	private Handler handler;
	private int left;

	public DownloadListener(Activity a, DownloadItem it, Handler h) {
		activity = a;
		item = it;
		handler = h;
		String[] urls = FileUtils.split(it.urls, ";");
		// Counts the main url plus each ';'-separated part: "a;b" gives 3, while an empty or null
		// list gives 1.
		left = 1 + (urls == null ? 0 : urls.length);
	}

	public void onProgress(DownloadEntry e, int percent) {
		handler.obtainMessage(PROGRESS, item.id, percent).sendToTarget();
	}

	public void onDone(DownloadEntry e, boolean fromCache) {
		handler.obtainMessage(fromCache ? FROM_CACHE : COMPLETE, item.id, 100)
				.sendToTarget();
		// Only the last entry to finish goes on. A failed entry never calls onDone, so its item
		// never finishes.
		if (--left > 0) {
			return;
		}
		// all of the item's entries are done: the main file becomes the app's
		FileUtils.fileFor(activity, FileUtils.fileNameFor(item), item.id)
				.renameTo(activity.getFileStreamPath(item.fileName));
		handler.obtainMessage(ITEM_DONE, item.id, 100).sendToTarget();
	}
}
