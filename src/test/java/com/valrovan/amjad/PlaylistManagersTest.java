/*
 * Runs one set of scenarios against each playlist manager service, found by its id, while
 * ServiceRunner starts the service and records its local broadcasts. The constructor loads the
 * manager class and takes its action prefix from a static String method, then derives the extras'
 * prefix from that action prefix. call() finds static helpers by their return and parameter types.
 * Through it the tests set and clear the current playlist, read the stored status and build a load
 * intent. Before each test, the manager's current playlist and AudioService.playlist are cleared,
 * because statics outlive a test.
 */
package com.valrovan.amjad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each of the nine playlist managers as Android drives an IntentService: start intents
 * built from its own action prefix and extras' names, its worker thread, its local broadcasts. Its
 * static helpers are found by their types, whatever each manager names them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Nine ids give nine runs, and the name pattern labels each run with its id.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		List<Object[]> managers = new ArrayList<>();
		for (String id : new String[] {"1605692908_5bd0404f0e", "1605692970_596a20e2b9", "1605693033_9857381321",
				"1605693073_228631479b", "1605693111_136b2065d6", "1605693154_4939779397", "1605693193_e9df873747",
				"1605693233_93c8e0bc57", "1605693289_4d91a46f67"}) {
			managers.add(new Object[] {id});
		}
		return managers;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	private final Class<? extends Service> manager;
	/** The manager's action prefix, and the start of its extras' names. */
	private final String prefix, extra;

	public PlaylistManagersTest(String id) throws Exception {
		// asSubclass makes the constructor fail at once if the class named by the id is not a
		// Service.
		manager = Class.forName("com.valrovan.amjad.Audioplayer_" + id + "_PlaylistManager").asSubclass(Service.class);
		// The first static String method with no parameters that call finds is taken as the action
		// prefix.
		prefix = (String) call(String.class);
		// For a prefix "a.b.Audioplayer_x.", extra becomes "a.b.PlaylistManager.extra.". A prefix
		// without ".Audioplayer_" gives indexOf -1, so substring throws and the run fails in its
		// constructor.
		extra = prefix.substring(0, prefix.indexOf(".Audioplayer_")) + ".PlaylistManager.extra.";
	}

	@Before
	public void noCurrentPlaylist() throws Exception {
		// The static void method taking a Playlist sets the manager's current playlist, and null
		// clears it.
		call(void.class, (Playlist) null);
		AudioService.playlist = null;
	}

	/** Calls the manager's static method that takes these arguments and returns that type. */
	private Object call(Class<?> returns, Object... args) throws Exception {
		// getDeclaredMethods has no fixed order, so when several methods fit, whichever comes
		// first is called.
		for (Method method : manager.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean fits = Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& types.length == args.length;
			for (int i = 0; fits && i < args.length; i++) {
				// A null argument fits only a Playlist parameter. Other arguments fit by
				// isInstance, so the Application fits a Context or ContextWrapper parameter, and
				// no boxed value fits a primitive parameter.
				fits = args[i] == null ? types[i] == Playlist.class : types[i].isInstance(args[i]);
			}
			if (fits) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new AssertionError("no static " + returns + " method in " + manager);
	}

	private Playlist current() throws Exception {
		return (Playlist) call(Playlist.class);
	}

	private PlaylistStatus status() throws Exception {
		// The status helper takes a context, which the Application supplies.
		return (PlaylistStatus) call(PlaylistStatus.class, app);
	}

	private Intent intent(String action, String filename) {
		// The explicit component sends the start to this manager only. The filename may be null,
		// as for CANCEL.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(extra + "FILENAME", filename);
	}

	private Intent expand(String filename) {
		// The four resource arrays are the bundled track list, and the save flag makes one EXPAND
		// send both EXPANDED and SAVED.
		return intent("EXPAND", filename).putExtra(extra + "FILES_RES_ID", R.array.track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
	}

	private List<Intent> record() {
		// All five broadcast actions are recorded, so an unexpected kind of broadcast still shows
		// up in the list.
		return runner.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/** Starts the intent and answers the first count broadcasts that follow. */
	private List<Intent> run(int count, Intent intent) {
		// Recording begins before startService, because broadcasts delivered while await runs the
		// service would otherwise be missed.
		List<Intent> received = record();
		app.startService(intent);
		// The wait ends once at least count broadcasts have arrived, and later ones may also be in
		// the list.
		runner.await(() -> received.size() >= count);
		return received;
	}

	private void assertBroadcast(Intent broadcast, String name, PlaylistStatus status) {
		assertEquals(prefix + "broadcast." + name, broadcast.getAction());
		// STATUS holds the enum's name, and a null status expects the extra to be absent.
		assertEquals(status == null ? null : status.name(), broadcast.getStringExtra(extra + "STATUS"));
	}

	/** A playlist whose every property holds its own name, with one track. */
	private static Playlist base() throws Exception {
		Playlist base = new Playlist("base", "name");
		for (Field field : Playlist.class.getFields()) {
			// Only fields still null after the constructor are filled, so id "base" and name
			// "name" are kept. Each value then shows which field it came from.
			if (field.getType() == String.class && field.get(base) == null) field.set(base, field.getName());
		}
		base.tracks.add(new AudioItem("Song", "http://localhost:8000/song.mp3", "A song", "audio/mpeg"));
		return base;
	}

	private void save(Playlist playlist, String filename) throws Exception {
		// Writes the file directly, without going through the manager.
		new Playlist.PlaylistLoader(playlist).save(app, filename);
	}

	/** Every field of the playlist and of its tracks. */
	private static String text(Playlist playlist) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Field field : Playlist.class.getFields()) {
			// Both sides list fields in the same getFields order within a run, so equal text means
			// equal fields and tracks.
			if (field.getType() == String.class) text.append(field.getName()).append('=').append(field.get(playlist)).append('\n');
		}
		for (AudioItem track : playlist.tracks) {
			text.append(track.title).append('|').append(track.path).append('|').append(track.description).append('|')
					.append(track.trackType).append('\n');
		}
		return text.toString();
	}

	@Test
	public void savesTheCurrentPlaylistAndLoadsItBack() throws Exception {
		Playlist base = base();
		call(void.class, base);
		// SAVE answers with one PLAYLIST_SAVED that has no STATUS and echoes the filename.
		Intent saved = run(1, intent("SAVE", "playlist.xml")).get(0);
		assertBroadcast(saved, "PLAYLIST_SAVED", null);
		assertEquals("playlist.xml", saved.getStringExtra(extra + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current playlist makes LOAD read it back from the file.
		call(void.class, (Playlist) null);
		Intent loaded = run(1, intent("LOAD", "playlist.xml")).get(0);
		assertBroadcast(loaded, "PLAYLIST_LOADED", null);
		assertEquals("base", loaded.getStringExtra(extra + "PLAYLIST_ID"));
		// A fresh load leaves the stored status FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(text(base), text(current()));
		// Loading also hands the same instance to AudioService.
		assertSame(current(), AudioService.playlist);
	}

	@Test
	public void expandsTheCurrentPlaylistWithTheBundledTracksThenSavesIt() throws Exception {
		Playlist base = base();
		call(void.class, base);
		// EXPAND sends EXPANDED and then, because of the save flag, SAVED.
		List<Intent> received = run(2, expand("expanded.xml"));
		assertBroadcast(received.get(0), "PLAYLIST_EXPANDED", null);
		assertEquals("base", received.get(0).getStringExtra(extra + "PLAYLIST_ID"));
		assertBroadcast(received.get(1), "PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, status());
		assertSame(current(), AudioService.playlist);

		// The base id and, as name, the base property the manager names it by; the four properties
		// it copies; the bundled tracks.
		Playlist expanded = current();
		assertEquals("base", expanded.id);
		// The name must be the value of base's field called expanded.name. For example, naming it
		// by base's field f gives name "f", and base.f is "f". A name that is no field makes
		// getField throw.
		assertEquals(expanded.name, Playlist.class.getField(expanded.name).get(base));
		List<String> copied = new ArrayList<>();
		for (Field field : Playlist.class.getFields()) {
			// Any other String field that is set must hold its own name, which is proof that it
			// was copied from base.
			if (field.getType() == String.class && !field.getName().matches("id|name") && field.get(expanded) != null) {
				assertEquals(field.getName(), field.get(expanded));
				copied.add(field.getName());
			}
		}
		// The message lists the copied fields if the count is not four.
		assertEquals(copied.toString(), 4, copied.size());
		String[] files = app.getResources().getStringArray(R.array.track_files);
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.track_descriptions);
		String[] types = app.getResources().getStringArray(R.array.track_types);
		assertEquals(3, expanded.tracks.size());
		for (int i = 0; i < 3; i++) {
			AudioItem track = expanded.tracks.get(i);
			// Each track must match the resource arrays at the same index: title, file,
			// description and type.
			assertEquals(Arrays.asList(titles[i], files[i], descriptions[i], types[i]),
					Arrays.asList(track.title, track.path, track.description, track.trackType));
		}

		call(void.class, (Playlist) null);
		// Reloading the saved expansion must give an identical playlist.
		assertBroadcast(run(1, intent("LOAD", "expanded.xml")).get(0), "PLAYLIST_LOADED", null);
		assertEquals(text(expanded), text(current()));
	}

	@Test
	public void afterCancelTheInstanceReportsItsLoadsAndExpansionsCancelled() throws Exception {
		// A saved file exists, so only the cancel keeps the later LOAD from succeeding.
		save(new Playlist("saved", "saved"), "playlist.xml");
		Playlist base = base();
		call(void.class, base);
		// The three starts go straight to one instance with ids 1 to 3, so CANCEL reaches that
		// instance before EXPAND and LOAD are handed in.
		Service service = runner.service(manager);
		List<Intent> received = record();
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		service.onStartCommand(expand("expanded.xml"), 0, 2);
		service.onStartCommand(intent("LOAD", "playlist.xml"), 0, 3);
		String cancelledLoading = PlaylistStatus.CANCELLED_LOADING.name();
		// The wait ends when the last broadcast reports the cancelled load, after the cancelled
		// expansion.
		runner.await(() -> !received.isEmpty()
				&& cancelledLoading.equals(received.get(received.size() - 1).getStringExtra(extra + "STATUS")));

		assertBroadcast(received.get(0), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		// Only ERROR broadcasts arrive, and no LOADED, EXPANDED or SAVED ones.
		for (Intent broadcast : received) assertEquals(prefix + "broadcast.ERROR", broadcast.getAction());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// The cancelled work leaves the current playlist untouched and writes no expanded file.
		assertSame(base, current());
		assertFalse(app.getFileStreamPath("expanded.xml").exists());
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		save(new Playlist("saved", "saved"), "playlist.xml");
		// Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS below.
		Thread.sleep(5);
		Intent stale = intent("LOAD", "playlist.xml").putExtra(extra + "MAX_AGE_MILLISECS", 1L);
		assertBroadcast(run(1, stale).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertEquals(PlaylistStatus.STALE, status());
		// A stale file is not loaded, so the current playlist stays null.
		assertNull(current());

		// The manager's own load intent takes a saved playlist of any age.
		Intent load = (Intent) call(Intent.class, app, "playlist.xml");
		// This intent is built by the manager's static Intent helper taking a context and a
		// filename.
		assertBroadcast(run(1, load).get(0), "PLAYLIST_LOADED", null);
		assertEquals("saved", current().id);

		// A missing file is NOT_LOADED with NOT_FOUND. An empty filename is an ERROR with
		// ERROR_LOADING.
		assertBroadcast(run(1, intent("LOAD", "missing.xml")).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertBroadcast(run(1, intent("LOAD", "")).get(0), "ERROR", PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		// Neither failed load replaces the playlist loaded before.
		assertEquals("saved", current().id);
	}

	@Test
	public void expandAndSaveWithNoCurrentPlaylistReportErrors() throws Exception {
		Intent error = run(1, expand("expanded.xml")).get(0);
		assertBroadcast(error, "ERROR", PlaylistStatus.ERROR_EXPANDING);
		// With no current playlist, there is no id to report.
		assertNull(error.getStringExtra(extra + "PLAYLIST_ID"));
		error = run(1, intent("SAVE", "playlist.xml")).get(0);
		assertBroadcast(error, "ERROR", PlaylistStatus.ERROR_SAVING);
		// The failed save still echoes the filename, and no file is written.
		assertEquals("playlist.xml", error.getStringExtra(extra + "FILENAME"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertFalse(app.getFileStreamPath("playlist.xml").exists());
	}

	@Test
	public void staticHelpersReadTheStoredStatus() throws Exception {
		// Untouched preferences read as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (PlaylistStatus stored : new PlaylistStatus[] {
				PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
			// The preferences file is named after the prefix minus its last character, for example
			// "a.b" for "a.b.". commit writes at once, so the next read sees the value.
			app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
					.putString("STATUS", stored.name()).commit();
			assertEquals(stored, status());
			for (Method method : manager.getDeclaredMethods()) {
				// Only boolean methods whose single parameter type is exactly ContextWrapper are
				// checked.
				if (method.getReturnType() == boolean.class && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
					String name = method.getName();
					// Every such helper is true during EXPANDING. One named with Loading is true
					// during LOADING, one named with Saving is true during SAVING, and all are
					// false for SAVED.
					boolean expected = stored == PlaylistStatus.EXPANDING
							|| name.contains("Loading") && stored == PlaylistStatus.LOADING
							|| name.contains("Saving") && stored == PlaylistStatus.SAVING;
					method.setAccessible(true);
					assertEquals(name + " " + stored, expected, method.invoke(null, app));
				}
			}
		}
	}
}
