/*
 * Runs download events on the main thread and routes them to the controller.
 */
package org.px.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UiHandler extends Handler {
	private DownloadController controller;

	public UiHandler(DownloadController c) {
		super(Looper.getMainLooper());
		controller = c;
	}

	public void handleMessage(Message msg) {
		if (msg.what == DownloadListener.ITEM_DONE) {
			controller.onItemDone(msg.arg1);
		} else {
			// PROGRESS sets both flags false; arg2 is the percent, 100 for the finished kinds.
			controller.updateProgress(msg.arg1,
					msg.what == DownloadListener.COMPLETE,
					msg.what == DownloadListener.FROM_CACHE, msg.arg2);
		}
	}
}
