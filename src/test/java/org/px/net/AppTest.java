/*
 * Runs the app under Robolectric against a local HTTP server that serves a temp folder of bundles.
 * It checks the config and bundle requests, the token and network checks, and the whole download
 * path down to files on disk. Downloads run on real threads, so tests poll and then idle the main
 * looper to deliver handler messages.
 */
package org.px.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.px.pp.download.DownloadEntry;
import org.px.pp.download.DownloadManager;
import org.px.stub.Backend;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	ApiClient api;
	Activity activity;

	// the back end's stand-in serves the bundle "box": item "one" with two parts, "two" without
	@Before
	public void start() throws Exception {
		// Path and content pairs. The server sorts each item folder, making the first file the
		// main URL and the rest its parts: item one has main a with parts b and c, and two has
		// only d.
		String[] files = { "one/a", "main", "one/b", "part b", "one/c", "part c", "two/d", "only" };
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(folder.getRoot(), "box/" + files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes());
		}
		// Port 0 lets the system pick a free port, read back here for px.endpoint.
		server = Backend.start(0, folder.getRoot(), "secret");
		System.setProperty("px.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
		Field instance = ApiClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clears ApiClient's static instance field so a client an earlier test made is not reused.
		instance.set(null, null);
		api = ApiClient.getInstance(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop(0);
		// useGzip is static, so the false that answersWithoutGzip sets would otherwise carry into
		// later tests.
		ApiClient.useGzip = true;
	}

	ConfigItem item(int index) {
		ConfigItem item = ((ConfigItem[]) api.fetchBundle("box", "secret").get(ConfigItem.class.getName()))[index];
		// Sets the path as MainActivity.showItems does: the id's own folder.
		item.path = FileUtils.fileFor(activity, "", item.id).getPath();
		return item;
	}

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void fetchConfigNamesTheBundle() {
		assertEquals("box", api.fetchConfig("secret").bundle);
	}

	@Test
	public void fetchBundleHoldsItsItemsWithTheirParts() {
		HashMap res = api.fetchBundle("box", "secret");
		assertEquals("box", ((ConfigResponse) res.get(ConfigResponse.class.getName())).bundle);
		ConfigItem[] items = (ConfigItem[]) res.get(ConfigItem.class.getName());
		assertEquals(2, items.length);
		assertEquals("one", items[0].fileName);
		assertTrue(items[0].url.endsWith("/box/one/a"));
		assertTrue(items[0].urls.matches(".*/box/one/b;.*/box/one/c"));
		// Item two has no parts, so urls is empty; FileUtils.split turns that into null, and the
		// listener waits for one entry.
		assertEquals("", items[1].urls);
	}

	@Test
	public void wrongTokenOrNoNetworkGivesNull() {
		assertNull(api.fetchConfig("wrong"));
		// With no active network, NetUtil.getHttpClient gives null.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		assertNull(api.fetchConfig("secret"));
	}

	@Test
	public void answersWithoutGzip() {
		ApiClient.useGzip = false;
		assertEquals("box", api.fetchConfig("secret").bundle);
		assertNotNull(api.fetchBundle("box", "secret"));
	}

	@Test
	public void downloadsTheItemAndItsPartsThenHidesTheDialog() throws Exception {
		ConfigItem item = item(0);
		DownloadController controller = new DownloadController(activity, item, true);
		assertTrue(controller.isShowing());
		assertEquals("one", shadowOf(controller.progressDialog).getTitle());
		// Buttons are TextViews, so Launch.texts lists their labels, taken from the item's
		// positiveText and negativeText.
		assertTrue(Launch.texts(controller.progressDialog.getWindow().getDecorView()).contains("[Hide] [Close]"));
		Launch.settle();
		assertTrue(item.active);
		assertEquals("main", read(activity.getFileStreamPath("one")));
		// The asserts expect the parts in the item's folder under names 0 and 1, and the main file
		// renamed to its fileName in the files folder.
		assertEquals("part c", read(FileUtils.fileFor(activity, "1", 1)));
		assertTrue(new DownloadController(activity, item, true).downloaded);
	}

	@Test
	public void mainFileInItsFolderIsCachedAndNotFetched() throws Exception {
		ConfigItem item = item(0);
		// A main file already in folder 1 makes DownloadManager report it from cache without
		// fetching; it is still renamed at the end.
		Files.write(FileUtils.fileFor(activity, FileUtils.fileNameFor(item), 1).toPath(), "kept".getBytes());
		assertTrue(new DownloadController(activity, item, true).cached);
		Launch.settle();
		assertEquals("kept", read(activity.getFileStreamPath("one")));
	}

	@Test
	public void missingUrlFailsItsEntryAndNotTheItem() throws Exception {
		ConfigItem item = item(0);
		// Adds a fourth entry whose URL names no file, so the server answers 404.
		item.urls += ";" + item.url + "x";
		new DownloadController(activity, item, true);
		List entries = DownloadManager.getInstance().getEntries();
		DownloadEntry missing = (DownloadEntry) entries.get(entries.size() - 1);
		// Polls up to 100 times at 100 ms, then idles the looper so queued messages reach the
		// controller.
		for (int i = 0; i < 100 && missing.getStatus() != 4; i++) {
			Thread.sleep(100);
		}
		shadowOf(getMainLooper()).idle();
		assertEquals(4, missing.getStatus());
		// Only three of the four entries finished, so ITEM_DONE is never sent and the main file is
		// never moved.
		assertFalse(item.active);
		assertFalse(activity.getFileStreamPath("one").exists());
	}

	@Test
	public void startOpensADialogPerItemAndDownloadsThem() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("token", "secret"))
				.setup().get();
		// settle waits until both dialogs have opened and been hidden.
		assertEquals(2, Launch.settle().size());
		assertEquals("main", read(main.getFileStreamPath("one")));
		assertEquals("part b", read(FileUtils.fileFor(main, "0", 1)));
		assertEquals("only", read(main.getFileStreamPath("two")));
	}

	@Test
	public void startWithAWrongTokenOpensNone() throws Exception {
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("token", "wrong")).setup();
		// the refused config request ends after two attempts, 2 s apart
		Thread.sleep(6000);
		shadowOf(getMainLooper()).idle();
		// The wrong token makes the config fetch give null, so runOnUiThread is never reached.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
