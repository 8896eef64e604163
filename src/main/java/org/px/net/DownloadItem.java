/*
 * Public fields that JsonParser's fill sets by name from one JSON item.
 */
package org.px.net;

public class DownloadItem {
	public int id, icon, status;
	public String url, urls, title, name, message, positiveText, negativeText,
			leftText, rightText, path, fileName;
	public double progressValue;
	public boolean active;
}
