package org.px.net;

import android.view.View;

/**
 * Both dialog buttons get this listener, so either one only hides the dialog.
 */
public class ClickHandler implements View.OnClickListener {
	private DownloadController controller;

	public ClickHandler(DownloadController c) {
		controller = c;
	}

	// hides the dialog; the downloads go on
	public void onClick(View v) {
		controller.progressDialog.hide();
	}
}
