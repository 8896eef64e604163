/*
 * Builds the HTTP client and hands download entries to the single DownloadManager queue.
 */
package org.px.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import org.px.pp.download.DownloadEntry;
import org.px.pp.download.DownloadManager;

public class NetUtil {
	// null without a connected network; relative URLs go to px.endpoint
	public static HttpClient getHttpClient(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Callers must handle null: with no active, connected network no client is made.
		if (info == null || !info.isConnected()) {
			return null;
		}
		// A pooling manager lets one client serve requests from several threads.
		DefaultHttpClient client = new DefaultHttpClient(
				new PoolingClientConnectionManager());
		String endpoint = System.getProperty("px.endpoint");
		if (endpoint != null) {
			client.getParams().setParameter(ClientPNames.DEFAULT_HOST,
					HttpHost.create(endpoint));
		}
		return client;
	}

	public static void addDownload(Context c, DownloadEntry e,
			DownloadListener l) {
		DownloadManager.getInstance(c).add(e, l);
	}
}
