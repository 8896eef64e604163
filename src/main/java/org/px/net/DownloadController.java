/*
 * Queues the downloads for one DownloadItem and builds a ProgressDialog that reflects their state.
 * The constructor queues an entry for item.url tagged -1, builds the dialog with setupView, then
 * queues one entry for each ';'-separated URL in item.urls, tagged with its index. Progress comes
 * back through DownloadListener and UiHandler into onItemDone and updateProgress, which act only
 * when the id matches item.id. The cached, downloaded and pending flags record what setupView and
 * those callbacks find.
 */
package org.px.net;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.px.pp.download.DownloadEntry;
import org.px.pp.download.DownloadManager;
import org.px.pp.ui.ProgressDialog;

public class DownloadController {
	/**
	 * Number of URLs in item.urls, also used as the dialog maximum; stays 0 when split returns
	 * null.
	 */
	int count = 0;
	DownloadItem item;
	boolean active = false;
	private DownloadListener downloadListener;
	public ProgressDialog progressDialog;
	Activity activity;
	protected boolean cached = false;
	protected boolean downloaded = false;
	protected boolean pending = false;
	private Handler uiHandler = new UiHandler(this);

	View.OnClickListener clickListener = new ClickHandler(this);

	public DownloadController(Activity a, DownloadItem it, boolean show) {
		activity = a;
		item = it;
		downloadListener = new DownloadListener(activity, it, uiHandler);
		DownloadEntry e1 = new DownloadEntry(it.url, FileUtils
				.fileFor(activity, "jj" + Constants.FILE_SUFFIX,
						item.id), 0);
		// Tag -1 keeps this entry apart from the per-URL entries tagged 0 to count-1.
		e1.setTag(-1);
		NetUtil.addDownload(activity, e1, downloadListener);
		String[] urls = FileUtils.split(it.urls, ";");
		if (urls != null) {
			count = urls.length;
		}

		// Must run after count is set, because setupView uses it as the dialog maximum.
		setupView();
		for (int i = 0; i < count; i++) {
			// Files are named by index, so the second URL is saved as "1" + FILE_SUFFIX under
			// item.id.
			DownloadEntry e = new DownloadEntry(urls[i], FileUtils
					.fileFor(activity, i + Constants.FILE_SUFFIX,
							item.id), 0);
			e.setTag(i);
			NetUtil.addDownload(activity, e, downloadListener);
		}
	}

	private void setupView() {
		DownloadEntry entry = null;
		progressDialog = new ProgressDialog(activity,
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		progressDialog.setMax(count);
		progressDialog.setTitle(item.title);
		progressDialog.setItemId(item.id);
		progressDialog.setSubtitle(item.name);
		progressDialog.setIcon(item.icon);
		progressDialog.setMessage(item.message);
		progressDialog.setOnClickListener(clickListener);
		progressDialog.setPositiveText(item.positiveText);
		progressDialog.setNegativeText(item.negativeText);
		progressDialog.setProgress((float) item.progressValue);
		progressDialog.setLeftText(item.leftText);
		progressDialog.setRightText(item.rightText);

		// Falls back to the activity-taking getInstance when no manager exists yet.
		DownloadManager mgr = DownloadManager.getInstance();
		if (mgr == null) {
			mgr = DownloadManager.getInstance(activity);
		}
		List entries = mgr.getEntries();
		if (entries != null) {
			// an entry for this item that is still queued or running
			Iterator iterator = entries.iterator();
			while (iterator.hasNext()) {
				entry = (DownloadEntry) iterator.next();
				// Only entries whose path matches are checked; statuses 0, 1, 2 and 5 set pending,
				// and nothing here clears it.
				if (!item.path.equals(entry.getPath())) {
					continue;
				}
				if (entry.getStatus() == 0 || entry.getStatus() == 1
						|| entry.getStatus() == 2
						|| entry.getStatus() == 5) {
					pending = true;
				}
			}
		}

		File cache = FileUtils.fileFor(activity,
				FileUtils.fileNameFor(item), item.id);
		if (cache.exists()) {
			cached = true;
			progressDialog.setText(Constants.TEXT_DOWNLOADED);
		}

		// item.active is overwritten with the on-disk check, so the hide below happens only when
		// the file is present.
		downloaded = FileUtils.isDownloaded(activity, item.fileName);
		item.active = downloaded;

		if (item.active) {
			progressDialog.hide();
		}

		// Statuses 0, 2, 4, 9 and 10 show the dialog even if it was just hidden above. Statuses 1,
		// 3, 5 and 7 reapply the button texts and the progress value.
		switch (item.status) {
		case 0:
		case 2:
		case 4:
		case 9:
		case 10:
			progressDialog.show();
			break;
		case 1:
		case 3:
		case 5:
		case 7:
			progressDialog.setPositiveText(item.positiveText);
			progressDialog.setNegativeText(item.negativeText);
			progressDialog.setProgress((float) item.progressValue);
			break;
		default:
			break;
		}
	}

	/**
	 * Casts to MainActivity, so any other Activity throws ClassCastException.
	 */
	protected void showView() {
		((MainActivity) activity).showDialog(progressDialog);
	}

	public void onItemDone(int itemId) {
		if (item.id == itemId) {
			progressDialog.hide();
			item.active = true;
			downloaded = true;
		}
	}

	/**
	 * complete wins over fromCache; otherwise, for example, progress 42 shows TEXT_PROGRESS + " 42
	 * %" and sets pending.
	 */
	public void updateProgress(int itemId, boolean complete,
			boolean fromCache, int progress) {
		if (item.id == itemId) {
			if (complete) {
				progressDialog.setText(Constants.TEXT_COMPLETE);
			} else if (fromCache) {
				progressDialog.setText(Constants.TEXT_DOWNLOADED);
				cached = true;
			} else {
				progressDialog.setText(Constants.TEXT_PROGRESS + " " + progress
						+ " %");
				pending = true;
			}
		}
	}

	public boolean isShowing() {
		return progressDialog.isShowing();
	}

}
