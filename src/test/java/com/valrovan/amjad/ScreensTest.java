/*
 * Runs each player screen under Robolectric, with ServiceRunner starting the services and an
 * in-process HTTP server supplying the tracks. Tests save a playlist under the screen's name,
 * start the screen and wait for its track list and cache. Then they tap or long-press tracks and
 * check the cached file, the playback and the dialogs or toasts shown. setUp points the temp
 * directory at the app cache, clears the statics and starts the server, and tearDown undoes the
 * temp directory and stops the server.
 */
package com.valrovan.amjad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The eight player screens, each driven as Android runs it, with its tracks on a local HTTP server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Eight screens are run, one per id, and each run is labelled by its class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String id : Arrays.asList("1605692970_596a20e2b9", "1605693033_9857381321", "1605693073_228631479b",
				"1605693111_136b2065d6", "1605693154_4939779397", "1605693193_e9df873747", "1605693233_93c8e0bc57",
				"1605693289_4d91a46f67")) {
			screens.add(new Object[] {"Audioplayer_" + id});
		}
		return screens;
	}

	/**
	 * Every found request is answered with these bytes, and tapFetchesTheTrackAndPlaysIt checks
	 * that the cached file holds exactly them.
	 */
	private static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();

	private final Class<? extends AudioplayerActivity> screenClass;
	private final ServiceRunner system = new ServiceRunner();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private String tmpdir;
	/**
	 * start() sets screen, and the other helpers use it.
	 */
	private AudioplayerActivity screen;

	public ScreensTest(String screen) throws ClassNotFoundException {
		screenClass = Class.forName("com.valrovan.amjad." + screen).asSubclass(AudioplayerActivity.class);
	}

	@Before
	public void setUp() throws Exception {
		// Android points java.io.tmpdir, where the cache's files go, at the app's cache directory.
		tmpdir = System.getProperty("java.io.tmpdir");
		// tmpdir keeps the old value, so tearDown can restore it for the next test.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Any path containing "missing" gets a 404. A length of -1 means no response body is
			// sent.
			boolean found = !exchange.getRequestURI().getPath().contains("missing");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
			try (OutputStream body = exchange.getResponseBody()) {
				if (found) body.write(AUDIO);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Statics outlive a test: the manager's playlist and the registered caches start empty.
		Robolectric.buildActivity(screenClass).get().setCurrentPlaylist(null);
		// Registers a null cache under the name the screen uses.
		AudioCacheService.registerCache(screenClass.getSimpleName() + ".cache", null);
		// Makes the screen's bindService reach ServiceRunner's AudioCacheService instance.
		system.bindable(AudioCacheService.class);
		// Every data source reports a 1000 ms track with no preparation delay, so the players can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		// Stops the server at once, without waiting for exchanges to finish.
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private Playlist savePlaylist(String... names) throws Exception {
		// The playlist's id and its file name come from the screen's class name, which is the file
		// the screen loads on start.
		Playlist playlist = new Playlist(screenClass.getSimpleName(), "Saved");
		for (String name : names) {
			playlist.tracks.add(new AudioItem("Track " + name, base + name + ".mp3", "About " + name, "audio/mpeg"));
		}
		new Playlist.PlaylistLoader(playlist).save(app, screenClass.getSimpleName() + ".playlist");
		return playlist;
	}

	private List<String> start() {
		screen = Robolectric.buildActivity(screenClass).setup().get();
		// setup runs the activity through create, start and resume, and the adapter and cache
		// appear only after the services have run.
		system.await(() -> screen.trackList.getAdapter() != null && screen.cache != null);
		ListAdapter adapter = screen.trackList.getAdapter();
		List<String> titles = new ArrayList<>();
		// The adapter's items are the track titles, in playlist order.
		for (int i = 0; i < adapter.getCount(); i++) titles.add((String) adapter.getItem(i));
		return titles;
	}

	private String cache(int position) {
		shadowOf(screen.trackList).performItemClick(position);
		String url = screen.currentPlaylist().tracks.get(position).path;
		// The wait ends when the URL is cached and AudioService has made a player, and the result
		// is the cached file's path.
		system.await(() -> screen.cache.isCached(url) && system.service(AudioService.class).player != null);
		return screen.cache.getItemPath(url);
	}

	/** Long-presses a track; answers the text of the dialog shown, or null when there is none (a toast). */
	private String longPress(int position) {
		// The listener is called directly, with a null view and the position as the id.
		screen.trackList.getOnItemLongClickListener().onItemLongClick(screen.trackList, null, position, position);
		// Robolectric's removeDialog forgets dialog 3 without dismissing it, so it is told apart by its class.
		system.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.shownToastCount() > 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog ? null : text(dialog.getWindow().getDecorView());
	}

	private static String text(View view) {
		// Each TextView gives its text on its own line, groups are searched depth-first, and other
		// views add nothing.
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	@Test
	public void startListsTheSavedPlaylist() throws Exception {
		savePlaylist("one", "two");
		// The screen lists the saved titles in order.
		assertEquals(Arrays.asList("Track one", "Track two"), start());
	}

	@Test
	public void firstStartExpandsAndSavesTheBundledTrackList() {
		List<String> titles = start();
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)), titles);
		// The bundled list must also be saved under the screen's playlist file.
		system.await(() -> app.getFileStreamPath(screenClass.getSimpleName() + ".playlist").exists());
	}

	@Test
	public void tapFetchesTheTrackAndPlaysIt() throws Exception {
		savePlaylist("one", "two");
		start();
		String path = cache(1);
		AudioService player = system.service(AudioService.class);
		// The player must play the cached file, not the URL.
		assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());
		assertTrue(player.player.isPlaying());
		assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(path).toPath())));
	}

	@Test
	public void failedDownloadShowsItsMessage() throws Exception {
		savePlaylist("missing");
		start();
		// Recording starts before the tap, so the cache's error broadcast is caught.
		List<android.content.Intent> errors = system.record("com.valrovan.amjad.AudioCache.broadcast.ERROR");
		shadowOf(screen.trackList).performItemClick(0);
		system.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(errors.get(0).getStringExtra("com.valrovan.amjad.extra.ERROR_MESSAGE"), ShadowToast.getTextOfLatestToast());
		// A failed download shows its message as a toast and creates no player.
		assertEquals(null, system.service(AudioService.class).player);
	}

	@Test
	public void longPressShowsTheTagsOfTheCachedFile() throws Exception {
		savePlaylist("one");
		start();
		String path = cache(0);
		// The tags are attached to the cached path that the long-press reads.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		String text = longPress(0);
		assertTrue(text, text.contains("An Artist") && text.contains("An Album"));
	}

	@Test
	public void longPressOnUncachedTracksShowsEachTracksOwnFields() throws Exception {
		Playlist playlist = savePlaylist("one", "two");
		start();
		assertTrue(longPress(0).contains("Track one"));
		String text = longPress(1);
		AudioItem two = playlist.tracks.get(1);
		// The second track's dialog shows its own fields and none of the first track's.
		assertTrue(text, text.contains(two.title) || text.contains(two.path));
		assertTrue(text, text.contains(two.path) || text.contains(two.description));
		assertFalse(text, text.contains("Track one"));
	}

	@Test
	public void unreadableFileShowsAToast() throws Exception {
		savePlaylist("one");
		start();
		String path = cache(0);
		// Reading the cached file's tags throws, so the long-press shows a toast instead of a
		// dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
		assertEquals(null, longPress(0));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
