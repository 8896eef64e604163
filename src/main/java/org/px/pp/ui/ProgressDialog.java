/*
 * An alert dialog whose content is built in code: a subtitle, a horizontal progress bar, three
 * text lines and two buttons, each filled by its own setter.
 */
package org.px.pp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends AlertDialog {
	private int itemId;
	private TextView subtitle, leftText, rightText, text;
	private ProgressBar bar;
	private Button positive, negative;

	public ProgressDialog(Activity a, int theme) {
		super(a, theme);
		LinearLayout layout = new LinearLayout(a);
		layout.setOrientation(LinearLayout.VERTICAL);
		subtitle = new TextView(a);
		// The horizontal style draws a determinate bar that setMax and setProgress drive.
		bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
		leftText = new TextView(a);
		rightText = new TextView(a);
		text = new TextView(a);
		positive = new Button(a);
		negative = new Button(a);
		// The array order is the on-screen order, top to bottom.
		View[] views = { subtitle, bar, leftText, rightText, text, positive,
				negative };
		for (int i = 0; i < views.length; i++) {
			layout.addView(views[i]);
		}
		setView(layout);
	}

	public void setItemId(int id) {
		itemId = id;
	}

	public void setSubtitle(String s) {
		subtitle.setText(s);
	}

	public void setMax(int max) {
		bar.setMax(max);
	}

	public void setProgress(float progress) {
		// The cast truncates, so 42.9 shows as 42.
		bar.setProgress((int) progress);
	}

	public void setLeftText(String s) {
		leftText.setText(s);
	}

	public void setRightText(String s) {
		rightText.setText(s);
	}

	public void setText(String s) {
		text.setText(s);
	}

	public void setPositiveText(String s) {
		positive.setText(s);
	}

	public void setNegativeText(String s) {
		negative.setText(s);
	}

	/**
	 * One listener serves both buttons and can tell them apart only by the View passed to onClick.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		positive.setOnClickListener(l);
		negative.setOnClickListener(l);
	}
}
