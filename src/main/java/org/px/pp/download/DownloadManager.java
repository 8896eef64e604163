/*
 * A process-wide download queue that reports each entry's progress and completion to its listener.
 * A file already on disk counts as done from cache.
 */
package org.px.pp.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.px.net.DownloadListener;

public class DownloadManager {
	private static DownloadManager instance;
	private List entries = new ArrayList();
	// one worker takes the entries in order
	private ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Gives null until getInstance(Context) has run once.
	 */
	public static DownloadManager getInstance() {
		return instance;
	}

	public static synchronized DownloadManager getInstance(Context c) {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * The live list, in the order added; the tests read its last entry.
	 */
	public List getEntries() {
		return entries;
	}

	public void add(final DownloadEntry e, final DownloadListener l) {
		entries.add(e);
		worker.execute(new Runnable() {
			public void run() {
				download(e, l);
			}
		});
	}

	private void download(DownloadEntry e, DownloadListener l) {
		if (e.file.exists()) {
			e.status = 3;
			l.onDone(e, true);
			return;
		}
		e.status = 1;
		// A partial download never has the final name, so a later exists check can't take it for a
		// cached file.
		File tmp = new File(e.file.getParent(), e.file.getName() + ".tmp");
		try {
			URLConnection conn = new URL(e.url).openConnection();
			int length = conn.getContentLength();
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp)) {
				byte[] buffer = new byte[8192];
				int n, done = 0, percent = -1;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// The long product keeps large files from overflowing: 250 of 1000 bytes gives
					// 25. With an unknown length, percent stays at -1, so no progress is sent.
					int now = length > 0 ? (int) (done * 100L / length) : percent;
					if (now != percent) {
						percent = now;
						l.onProgress(e, percent);
					}
				}
			}
			if (!tmp.renameTo(e.file)) {
				throw new IOException("cannot rename " + tmp);
			}
			e.status = 3;
			l.onDone(e, false);
		} catch (IOException ex) {
			// On failure onDone is not called, so the item's listener never counts down to its
			// last entry.
			ex.printStackTrace();
			e.status = 4;
			tmp.delete();
		}
	}
}
