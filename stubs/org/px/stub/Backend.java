// A stand-in for the app's back end, which can't be had here. Not the real server: it answers
// the config and bundle requests from a folder of bundles and serves that folder's files.
package org.px.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Backend {
	public static HttpServer start(int port, File root, String token) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			try {
				answer(x, root, token);
			} finally {
				x.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("Back end stand-in on 127.0.0.1:" + args[0]);
	}

	static void answer(HttpExchange x, File root, String token) throws IOException {
		if (x.getRequestMethod().equals("GET")) {
			File file = new File(root, x.getRequestURI().getPath());
			send(x, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
			return;
		}
		String query = "&" + x.getRequestURI().getRawQuery() + "&";
		// the flag with the empty name: gzipped body and answer
		boolean gzip = query.contains("&=1&");
		InputStream in = gzip ? new GZIPInputStream(x.getRequestBody()) : x.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (!token.equals(field(body, "token"))) {
			send(x, 403, null);
			return;
		}
		String json;
		if (query.contains("&requestId=1&")) {
			json = "{\"bundle\": \"" + folders(root)[0] + "\"}";
		} else {
			String bundle = field(body, "bundle");
			File dir = new File(root, String.valueOf(bundle));
			if (bundle == null || !dir.isDirectory()) {
				send(x, 404, null);
				return;
			}
			String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/" + bundle + "/";
			StringBuilder items = new StringBuilder();
			String[] names = folders(dir);
			for (int i = 0; i < names.length; i++) {
				String[] files = folders(new File(dir, names[i]));
				StringBuilder urls = new StringBuilder();
				for (int f = 1; f < files.length; f++) {
					urls.append(f > 1 ? ";" : "").append(base + names[i] + "/" + files[f]);
				}
				items.append(i > 0 ? ", " : "").append("{\"id\": " + (i + 1) + ", \"title\": \"" + names[i]
						+ "\", \"name\": \"" + bundle + "\", \"fileName\": \"" + names[i] + "\", \"url\": \""
						+ base + names[i] + "/" + files[0] + "\", \"urls\": \"" + urls + "\", \"status\": 0,"
						+ " \"positiveText\": \"Hide\", \"negativeText\": \"Close\"}");
			}
			json = "{\"bundle\": \"" + bundle + "\", \"items\": [" + items + "]}";
		}
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		if (gzip) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
				zip.write(data);
			}
			data = out.toByteArray();
		}
		send(x, 200, data);
	}

	static String field(String body, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	// the sorted names in a folder
	static String[] folders(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	static void send(HttpExchange x, int code, byte[] data) throws IOException {
		x.sendResponseHeaders(code, data == null ? -1 : data.length);
		if (data != null) {
			x.getResponseBody().write(data);
		}
	}
}
