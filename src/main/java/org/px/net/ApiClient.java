/*
 * Sends a device-parameter request to a fixed endpoint and turns the reply into parsed
 * configuration objects. fetchConfig and fetchBundle each build a query URL with buildQuery, set
 * the token (and for bundles the name) on the shared DeviceParams, and serialize it with
 * buildBody. postRequest then sends the body, gzipped when useGzip is set. readStream reads the
 * reply, going through gunzip under the same flag, and the text is decoded with StringCodec before
 * JsonParser maps it. params is one instance held by the singleton, so each fetch overwrites the
 * values left by the previous one.
 */
package org.px.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

import org.px.pp.util.StringCodec;

public class ApiClient {
	public static final String ENDPOINT = StringCodec.decode(StringCodec.decode(""));
	private static ApiClient instance;
	private Context appContext;
	private DeviceParams params;
	/**
	 * One flag controls both compressing the request and decompressing the reply; readStream
	 * checks it again at read time, so it must not change between a call's send and its read.
	 */
	public static boolean useGzip = true;

	private ApiClient(Context c) {
		appContext = c;
		params = new DeviceParams(appContext);
	}

	/**
	 * Returns the body stream only for a 2xx reply, and the caller must close it; returns null
	 * when no client is available or both attempts fail. Exceptions are swallowed and count as a
	 * failed attempt, and the 2-second sleep also follows the last failure, so a total failure
	 * waits about 4 seconds beyond the request time.
	 */
	private InputStream postRequest(String url, byte[] body) {
		HttpClient client = null;
		HttpResponse response = null;
		byte[] data = null;
		client = NetUtil.getHttpClient(appContext);
		if (client == null) {
			return null;
		}

		if (useGzip) {
			data = gzip(body);
		} else {
			data = body;
		}
		
		HttpPost request = new HttpPost(url);
		if (data != null) {
			request.setEntity(new ByteArrayEntity(data));
		}

		// two attempts, waiting after each failed one
		for (int i = 0; i < 2; i++) {
			try {
				response = client.execute(request);
				// Only the first digit of the status is compared, so 200 to 299 pass while 304 or
				// 404 fall through to the sleep and the next attempt.
				if (String.valueOf(response.getStatusLine().getStatusCode())
						.startsWith("2")) {
					return response.getEntity().getContent();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * With gzip on, the whole job goes to gunzip, which handles a null stream itself. Otherwise
	 * lines are joined with no separator, so any line breaks in the reply are dropped. Both the
	 * reader and the stream are closed, and any read error yields null.
	 */
	private String readStream(InputStream stream) {
		String res = null;
		if (useGzip) {
			return gunzip(stream);
		}

		if (stream == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		BufferedReader in = null;

		try {
			in = new BufferedReader(new InputStreamReader(stream));

			while ((res = in.readLine()) != null) {
				sb.append(res);
			}
			res = sb.toString();
		} catch (Exception e) {
			res = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return res;
	}

	/**
	 * Pairs are appended raw, without URL encoding: "?" before the first and "&" between the rest,
	 * in HashMap iteration order. For example, a map holding requestId=1 gives ENDPOINT +
	 * "?requestId=1".
	 */
	private String buildQuery(HashMap args) {
		StringBuffer sb = null;
		String url;

		url = ENDPOINT;
		if (args != null) {
			Set< String> keys = args.keySet();
			for (String key : keys) {
				String value = (String) args.get(key);
				if (sb == null) {
					sb = new StringBuffer();
					sb.append("?");
				} else {
					sb.append("&");
				}
				sb.append(key);
				sb.append("=");
				sb.append(value);
			}
			url = url + sb.toString();
		}
		return url;
	}

	/**
	 * Lazy and not synchronized; it stores the application context so the singleton does not hold
	 * on to the caller's Activity.
	 */
	public static ApiClient getInstance(Context c) {
		if (instance == null) {
			instance = new ApiClient(c.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Builds a one-entry JSON object from params, encodes its text with StringCodec and takes the
	 * bytes in the default charset. On JSONException it returns null, and postRequest then sends
	 * the request with no entity.
	 */
	private byte[] buildBody() {
		byte[] body = null;
		JSONObject json = new JSONObject();
		try {
			json.put(params.getKey(), params.getValue());
			body = StringCodec.encode(json.toString()).getBytes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Null or empty input gives null, as does an IOException. The stream is closed before
	 * toByteArray so that the gzip trailer is written into the output.
	 */
	public static byte[] gzip(byte[] value) {
		if (value == null || value.length == 0) {
			return null;
		}

		byte[] data = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(value);
			if (gzip != null) {
				gzip.close();
			}
			data = out.toByteArray();
		} catch (IOException e) {
		}

		return data;
	}

	/**
	 * Inflates in 512-byte chunks. An empty result gives null, and so does any exception,
	 * including input that is not gzip data.
	 */
	private String gunzip(InputStream compressed) {
		byte[] outData = null;
		ByteArrayOutputStream out = null;
		GZIPInputStream gunzip = null;
		byte[] buffer = null;

		String res = null;
		if (compressed == null) {
			return null;
		}

		try {
			out = new ByteArrayOutputStream();
			gunzip = new GZIPInputStream(compressed);
			buffer = new byte[512];
			int n;
			while ((n = gunzip.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
			}
			outData = out.toByteArray();
			res = (outData == null || outData.length == 0) ? null : new String(
					outData);
		} catch (Exception e) {
			res = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (gunzip != null)
				try {
					gunzip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return res;
	}

	/**
	 * Sends requestId 0 and parses the same decoded text twice, once as a ConfigResponse object
	 * and once as a ConfigItem array. Both are stored under their class names. Returns null if the
	 * send or the read fails.
	 */
	public HashMap fetchBundle(String name, String token) {
		InputStream stream = null;
		HashMap res = new HashMap();
		HashMap args = new HashMap();

		args.put("requestId", "0");
		if (useGzip)
			args.put("", "1");
		String url = buildQuery(args);
		params.token = token;
		params.bundleName = name;
		byte[] body = buildBody();
		stream = postRequest(url, body);
		if (stream == null) {
			return null;
		} else {
			String content = readStream(stream);
			if (content == null) {
				return null;
			} else {
				String data = StringCodec.decode(content);
				ConfigResponse cres = (ConfigResponse) JsonParser.parseObject(
						ConfigResponse.class, data);
				ConfigItem[] items = (ConfigItem[]) JsonParser.parseArray(
						ConfigItem.class, data);
				res.put(ConfigResponse.class.getName(), cres);
				res.put(ConfigItem.class.getName(), items);
			}
		}

		return res;
	}

	/**
	 * Sends requestId 1. bundleName is not reset here, so params keeps whatever name an earlier
	 * fetchBundle set.
	 */
	public ConfigResponse fetchConfig(String token) {
		InputStream stream = null;
		ConfigResponse res = null;
		HashMap args = new HashMap();

		args.put("requestId", "1");
		if (useGzip)
			args.put("", "1");

		String url = buildQuery(args);
		params.token = token;
		byte[] body = buildBody();
		stream = postRequest(url, body);
		if (stream == null) {
			return null;
		} else {
			String content = readStream(stream);
			if (content == null) {
				return null;
			} else {
				String data = StringCodec.decode(content);
				res = (ConfigResponse) JsonParser.parseObject(ConfigResponse.class, data);
			}
		}

		return res;
	}
}
