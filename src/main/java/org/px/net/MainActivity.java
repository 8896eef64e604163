/*
 * Fetches the config and then the bundle for the launch token off the main thread, then opens a
 * download dialog per bundle item on the UI thread. If either fetch comes back null, the thread
 * ends and no dialog opens.
 */
package org.px.net;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;

import org.px.pp.ui.ProgressDialog;

public class MainActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String token = getIntent().getStringExtra("token");
		new Thread() {
			public void run() {
				ApiClient api = ApiClient.getInstance(MainActivity.this);
				ConfigResponse config = api.fetchConfig(token);
				if (config == null) {
					return;
				}
				final HashMap bundle = api.fetchBundle(config.bundle, token);
				if (bundle == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						showItems((ConfigItem[]) bundle.get(ConfigItem.class
								.getName()));
					}
				});
			}
		}.start();
	}

	private void showItems(ConfigItem[] items) {
		for (int i = 0; i < items.length; i++) {
			ConfigItem item = items[i];
			// An empty name gives the id's folder itself, created here, e.g. files/1 for id 1.
			item.path = FileUtils.fileFor(this, "", item.id).getPath();
			new DownloadController(this, item, true).showView();
		}
	}

	public void showDialog(ProgressDialog dialog) {
		dialog.show();
	}
}
