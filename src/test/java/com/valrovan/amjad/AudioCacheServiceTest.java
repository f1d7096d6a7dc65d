/*
 * Robolectric tests that drive AudioCacheService through start intents and a bound CacheBinder,
 * downloading from a local HttpServer into real files. setUp starts the server, records AudioCache
 * broadcasts into got, binds the service and switches it to an empty "main" cache. Each test then
 * calls service methods or start intents and waits on recorded broadcasts through await. Saved
 * cache files are checked as tab-separated lines of key, path, rank, status and cached flag. The
 * release latch holds every /slow response open until a test or tearDown counts it down.
 */
package com.valrovan.amjad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as Android drives it (start intents, binding), with the services it starts run by
 * ServiceRunner, downloading from a local HTTP server into real files. Setup makes "main" the current
 * cache, loaded from an empty file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * CACHE prefixes the service's action and broadcast names; X prefixes every extra key.
	 */
	static final String CACHE = "com.valrovan.amjad.AudioCache.";
	static final String X = "com.valrovan.amjad.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceRunner runner = new ServiceRunner();
	/**
	 * Synchronized because the server's pool threads add paths while the test thread reads them.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Counted down once per test; after that every /slow response stops streaming and ends.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Filled by runner.record with each recorded broadcast; tests clear it so find sees only later
	 * broadcasts.
	 */
	List<Intent> got;
	HttpServer server;
	String base;
	String tmpdir;
	AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Android points java.io.tmpdir at the app's cache directory when the app starts.
		tmpdir = System.getProperty("java.io.tmpdir");
		// The old value is kept in tmpdir and restored by tearDown, so later test classes see the
		// JVM's own directory.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so a /slow response held open does not block other requests served
		// meanwhile.
		server.setExecutor(pool);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		got = runner.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
				CACHE + "broadcast.STATUS_CHANGE");
		runner.bindable(AudioCacheService.class);
		start(action("START"));
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((CacheBinder<AudioCacheService>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected arrives later, so setup polls until the binder has handed over the
		// service.
		runner.await(() -> service != null);
		// The bound binder must hand out the very instance the runner started.
		assertSame(runner.service(AudioCacheService.class), service);
		// An empty file gives "main" an empty map; a missing file would end in ERROR instead, as
		// the missing-file test shows.
		write("main", "");
		service.switchCache("main");
		await("LOADED", "main");
		// Drops the setup's own LOADED broadcast so tests cannot match it.
		got.clear();
	}

	@After
	public void tearDown() {
		// Released before the server stops so no serve loop keeps waiting; shutdownNow then
		// interrupts what is left.
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/** /html/… answers text/html; /slow/… streams 1 KB every 20 ms until released (10 s at most); the rest a short body. */
	void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		// The charset parameter makes the HTML case go through FileDownloader's stripping of
		// everything after ';' before the type is compared.
		exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.startsWith("/slow")) {
				// A length of 0 makes the response chunked with no Content-Length, so the
				// downloader's total is -1.
				exchange.sendResponseHeaders(200, 0);
				// At most 500 rounds of 20 ms, so about 10 s and 500 KB; await returns true once
				// released, ending the loop early.
				for (int i = 0; (i < 500) && !release.await(20, TimeUnit.MILLISECONDS); i++) {
					out.write(new byte[1024]);
					out.flush();
				}
			}
			else {
				// For "/c2.mp3" the body is "sound of /c2.mp3", never empty, so a downloaded file
				// always has bytes.
				byte[] body = ("sound of " + path).getBytes();
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			}
		}
		catch (IOException | InterruptedException e) {
			// The client went away
		}
	}

	Intent action(String name) {
		return new Intent(app, AudioCacheService.class).setAction(CACHE + "action." + name);
	}

	/** Delivers a start intent to the service, as the system does; what it starts in turn waits for await. */
	void start(Intent intent) {
		app.startService(intent);
		// Robolectric only records startService; this pops the recorded intent and delivers it to
		// the runner's instance. Popping it also means peekNextStartedService later shows only
		// what the service itself started.
		runner.service(AudioCacheService.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
	}

	void write(String name, String text) throws IOException {
		Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes());
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
	}

	/** The first AudioCache broadcast of that name whose FROM_URI, FILE or FILENAME is key (any, for null). */
	Intent find(String name, String key) {
		// Returns the earliest match in arrival order; URLs and cache names travel under different
		// extras, so all three are tried.
		for (Intent intent : got) {
			if (intent.getAction().equals(CACHE + "broadcast." + name) && ((key == null) || key.equals(intent.getStringExtra(X + "FROM_URI"))
					|| key.equals(intent.getStringExtra(X + "FILE")) || key.equals(intent.getStringExtra(X + "FILENAME")))) {
				return intent;
			}
		}
		return null;
	}

	Intent await(String name, String key) {
		// Polls through the runner until a match is recorded, then looks it up again to return it.
		runner.await(() -> find(name, key) != null);
		return find(name, key);
	}

	String download(String url) {
		// Besides acceptance, checks that the DOWNLOADED path is the one the service reports for
		// the URL.
		assertTrue(service.download(url));
		assertEquals(service.getItemPath(url), await("DOWNLOADED", url).getStringExtra(X + "TO_PATH"));
		return service.getItemPath(url);
	}

	boolean foreground() {
		// Foreground means a foreground notification was posted and not stopped since.
		return (shadowOf(service).getLastForegroundNotification() != null) && !shadowOf(service).isForegroundStopped();
	}

	@Test
	public void downloadShowsProgressSendsAutoplayAndSavesTheCache() throws IOException {
		String url = base + "slow/c1.mp3";
		// The test expects an "autoplay" broadcast from this PendingIntent once the download ends.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		start(action("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
		String path = await("DOWNLOADING", url).getStringExtra(X + "TO_PATH");
		assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
		assertTrue(foreground());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only reachable while the slow body is still streaming, before release, with progress
		// above 0 and the file name as text.
		runner.await(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return (shown != null) && (shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0)
					&& new File(path).getName().equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		release.countDown();
		assertEquals(path, await("DOWNLOADED", url).getStringExtra(X + "TO_PATH"));
		assertTrue(new File(path).length() > 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "autoplay".equals(intent.getAction())));
		await("SAVED", "main");
		// Rank 0 and cached true for a finished download, fields separated by tabs, one line per
		// item.
		assertEquals(url + "\t" + path + "\t0\tDOWNLOADED\ttrue\n", read("main"));
		assertFalse(foreground());
	}

	@Test
	public void cachedUrlAnswersAlreadyInCacheAndAnEmptyUrlIsRefusedWithoutGoingForeground() {
		String url = base + "c2.mp3";
		String path = download(url);
		assertTrue(service.download(url));
		assertEquals(path, await("ALREADY_IN_CACHE", url).getStringExtra(X + "TO_PATH"));
		// A single request for the path shows the second download was answered from the cache.
		assertEquals(1, Collections.frequency(requests, "/c2.mp3"));
		assertFalse(foreground());
		assertFalse(service.download(""));
		assertFalse(foreground());
	}

	@Test
	public void cancelDownloadCancelsTheRunningAndAQueuedDownload() {
		String running = base + "slow/running.mp3";
		String queued = base + "slow/queued.mp3";
		assertTrue(service.download(running) && service.download(queued));
		await("DOWNLOADING", running);
		// The second URL waits as QUEUED while the first streams, since the downloader handles one
		// intent at a time.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(queued).status);
		service.cancelDownload(queued);
		service.cancelDownload(running);
		runner.await(() -> !foreground() && (service.getItem(queued).status == CacheItem.Status.CANCELLED)
				&& (service.getItem(running).status == CacheItem.Status.CANCELLED));
		// The queued download was cancelled before its turn, so its URL was never requested.
		assertFalse(requests.contains("/slow/queued.mp3"));
		assertNull(find("DOWNLOADED", null));
		// No finished file and no leftover ".part" file remain in the cache directory.
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheFileOrSaysWhyNot() throws IOException {
		String url = base + "c4.mp3";
		String path = download(url);
		start(action("DELETE").putExtra(X + "FROM_URI", url));
		assertEquals(path, await("DELETED", url).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists() || service.isCached(url));

		String stuck = base + "stuck.mp3";
		File dir = new File(download(stuck));
		// Replaces the downloaded file with a non-empty directory, which File.delete cannot
		// remove.
		assertTrue(dir.delete() && dir.mkdir() && new File(dir, "in").createNewFile());
		// The request is accepted at once; the failure arrives later as an ERROR broadcast and the
		// item stays cached.
		assertTrue(service.deleteItem(stuck));
		assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), await("ERROR", stuck).getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(service.isCached(stuck));
	}

	@Test
	public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
		// An unknown URL gets an item here; with no path its line has an empty second field.
		service.setItemRankAndStatus(base + "c5.mp3", 4, CacheItem.Status.QUEUED);
		start(action("SAVE_CACHE"));
		await("SAVED", "main");
		assertEquals(base + "c5.mp3\t\t4\tQUEUED\tfalse\n", read("main"));
		start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
		// Nothing changed since the last save, so no save is started.
		assertNull(shadowOf(app).peekNextStartedService());
		// The edit then falls in a later millisecond than the save just made.
		Thread.sleep(2);
		service.setItemStatus(base + "c5.mp3", CacheItem.Status.READY);
		got.clear();
		// FILENAME names the current cache outright; the changed status makes this save go
		// through.
		start(action("SAVE_CACHE").putExtra(X + "FILENAME", "main").putExtra(X + "ONLY_IF_CHANGED", true));
		await("SAVED", "main");
		assertEquals(base + "c5.mp3\t\t4\tREADY\tfalse\n", read("main"));
	}

	@Test
	public void loadCacheReadsTheCurrentCacheFile() throws IOException {
		// A real file for the entry loaded below to point at.
		File file = new File(app.getCacheDir(), "c6.mp3");
		assertTrue(file.createNewFile());
		write("main", base + "c6.mp3\t" + file + "\t3\tDOWNLOADED\ttrue\n");
		start(action("LOAD_CACHE"));
		await("LOADED", "main");
		assertTrue(service.isCached(base + "c6.mp3"));
		assertEquals(3, service.getItem(base + "c6.mp3").rank);
		assertTrue(service.download(base + "c6.mp3"));
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE", base + "c6.mp3").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void switchCacheSavesTheOldMapAndLoadsOrTakesOverTheNew() throws IOException {
		// Setting a rank on an unknown URL adds the item, giving "main" something to save on the
		// switch.
		service.setItemRank(base + "main.mp3", 5);
		write("other", base + "other.mp3\t\t1\tREADY\tfalse\n");
		service.switchCache("other");
		await("SAVED", "main");
		await("LOADED", "other");
		assertEquals(base + "main.mp3\t\t5\tREADY\tfalse\n", read("main"));
		assertTrue(service.containsItem(base + "other.mp3") && !service.containsItem(base + "main.mp3"));
		service.switchCache("main");
		assertEquals(5, service.getItem(base + "main.mp3").rank);
		assertFalse(service.containsItem(base + "other.mp3"));
		// A new service's first switch takes its unnamed map's items over into the cache it loads.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setItemRank(base + "new.mp3", 3);
		write("fresh", base + "old.mp3\t\t1\tREADY\tfalse\n");
		fresh.switchCache("fresh");
		await("LOADED", "fresh");
		assertTrue(fresh.containsItem(base + "old.mp3") && (fresh.getItem(base + "new.mp3").rank == 3));
	}

	@Test
	public void mergeAndDeleteCacheMergesTheFileDeletesItAndRemembersIt() throws IOException {
		service.setItemRankAndStatus(base + "main.mp3", 1, CacheItem.Status.DOWNLOADED);
		service.setItemFlag(base + "main.mp3", true);
		// "old" holds main.mp3 too, at rank 4 with ERROR; after the merge the current item's own
		// values must win.
		write("old", base + "old.mp3\t\t2\tREADY\tfalse\n" + base + "main.mp3\t\t4\tERROR\tfalse\n");
		service.mergeAndDeleteCache("old");
		await("LOADED", "old");
		assertTrue(service.containsItem(base + "old.mp3") && service.containsItem(base + "main.mp3"));
		CacheItem main = service.getItem(base + "main.mp3");
		assertTrue(main.cached && (main.rank == 1) && (main.status == CacheItem.Status.DOWNLOADED));
		// The merged cache is no longer known under its name once its file is deleted.
		assertNull(AudioCacheService.getCache("old"));
		runner.await(() -> !new File(app.getFilesDir(), "old").exists());
		write("old", base + "again.mp3\t\t2\tREADY\tfalse\n");
		service.mergeAndDeleteCache("old");
		// Even with the file written again, a second merge of "old" starts nothing.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadEndingForAnotherCacheIsWrittenIntoItsFile() throws IOException {
		String url = base + "slow/c9.mp3";
		assertTrue(service.download(url));
		String path = await("DOWNLOADING", url).getStringExtra(X + "TO_PATH");
		write("next", "");
		// Switches caches while the slow download still runs.
		service.switchCache("next");
		await("SAVED", "main");
		await("LOADED", "next");
		release.countDown();
		assertEquals(path, await("DOWNLOADED", url).getStringExtra(X + "TO_PATH"));
		// The finished item is written into the file of the cache that started it, not into
		// "next".
		assertEquals(url + "\t" + path + "\t0\tDOWNLOADED\ttrue\n", read("main"));
		assertFalse(service.containsItem(url));
		runner.await(() -> !foreground());
	}

	@Test
	public void queriesAndEdits() {
		String url = base + "c10.mp3";
		String path = download(url);
		assertTrue(service.containsItem(url) && service.isCached(url) && !service.containsItem(base + "none.mp3"));
		assertEquals(new File(service.getCacheDirectory(), service.getItemFileName(url)).getPath(), path);
		// An absent URL is answered with an item whose key is empty rather than null.
		assertEquals("", service.getItem(base + "none.mp3").key);
		service.setItemRank(url, 7);
		got.clear();
		service.setItemStatus(url, CacheItem.Status.ERROR);
		// The list was cleared just before, so the STATUS_CHANGE found is this edit's.
		assertEquals("ERROR", await("STATUS_CHANGE", url).getStringExtra(X + "STATUS"));
		service.setItemRankAndStatus(url, 3, CacheItem.Status.READY);
		service.setItemFlag(url, false);
		CacheItem item = service.getItem(url);
		assertEquals(url + " 3 READY false", item.key + " " + item.rank + " " + item.status + " " + item.cached);
	}

	@Test
	public void pastItsSizeTheCacheDeletesTheLowestRankedFile() {
		String low = base + "low.mp3";
		String lowPath = download(low);
		// With size N, low plus N−1 cached fillers at rank 1 fill the map; high makes N+1, so low
		// at rank 0 is deleted.
		for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemRankAndStatus(base + i, 1, CacheItem.Status.READY);
			service.setItemFlag(base + i, true);
		}
		String high = download(base + "high.mp3");
		assertEquals(lowPath, await("DELETED", low).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(lowPath).exists() || service.isCached(low));
		assertTrue(new File(high).exists() && service.isCached(base + "high.mp3"));
	}

	@Test
	public void noNetworkRefusesDownloadAndDeleteWithoutKeepingTheServiceForeground() {
		String cached = base + "cached.mp3";
		download(cached);
		await("SAVED", "main");
		got.clear();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, NetworkUtils.isAvailable answers false, so both calls are
		// refused.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(service.download(base + "later.mp3"));
		assertFalse(service.deleteItem(cached));
		assertFalse(foreground());
		shadowOf(manager).setActiveNetworkInfo(network);
		download(base + "later.mp3");
		await("SAVED", "main");
		assertFalse(foreground());
	}

	@Test
	public void textHtmlIsRefusedWithTheMessageInErrorMessage() {
		String url = base + "html/page.mp3";
		assertTrue(service.download(url));
		// Searched with no key, since the URL is checked separately under FILE below.
		Intent error = await("ERROR", null);
		assertEquals(url, error.getStringExtra(X + "FILE"));
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
		// The item keeps its path, but no file exists there.
		assertFalse(service.isCached(url) || new File(service.getItemPath(url)).exists());
		runner.await(() -> !foreground());
	}

	@Test
	public void missingCacheFileIsAnErrorAndAMissingMergeSourceIsRemembered() throws IOException {
		service.setItemRank(base + "main.mp3", 1);
		service.switchCache("missing");
		await("ERROR", "");
		// The missing file leaves the service without main's items.
		assertFalse(service.containsItem(base + "main.mp3"));
		service.mergeAndDeleteCache("gone");
		// The missing merge source is remembered in the service's preferences under "notfound_"
		// plus its name.
		runner.await(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).contains("notfound_gone"));
		write("gone", base + "gone.mp3\t\t2\tREADY\tfalse\n");
		service.mergeAndDeleteCache("gone");
		// Once remembered, a later merge of that name starts nothing, even after its file exists.
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
