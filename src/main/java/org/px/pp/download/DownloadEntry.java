/*
 * One queued download: the source URL, the target file, and a status the worker updates.
 */
package org.px.pp.download;

import java.io.File;

public class DownloadEntry {
	// status: 0 queued, 1 running, 3 done, 4 failed
	String url;
	File file;
	/**
	 * Volatile, since the worker thread writes it while other threads poll it.
	 */
	volatile int status;
	int tag;

	public DownloadEntry(String url, File file, int status) {
		this.url = url;
		this.file = file;
		this.status = status;
	}

	public void setTag(int t) {
		tag = t;
	}

	public String getPath() {
		return file.getParent();
	}

	public int getStatus() {
		return status;
	}
}
