/*
 * Runs every test once for each of the three manager classes. Their constants, action prefix,
 * current playlist and stored status are reached only by reflection, through f, broadcast,
 * current, setCurrent and expect. A test starts intents through the ServiceController. expect then
 * idles the worker looper and then the main looper, and checks the last local broadcast against
 * the status that class stores. The current playlist is static, so it outlives each test; setUp
 * clears it before the service is created.
 */
package com.ralrera.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The jobs of the three playlist managers, each started as Android starts it: onCreate, then
 * onStartCommand per intent, the job running on the service's own worker thread.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The name pattern labels each run with the manager class it uses.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{Audioplayer_1607207481_6a07aff050_PlaylistManager.class},
				{Audioplayer_1607211074_63b73bc836_PlaylistManager.class},
				{Audioplayer_1607211156_e7df96fc71_PlaylistManager.class}});
	}

	private final Class<? extends IntentService> cls;
	/**
	 * Collects every matching local broadcast in arrival order. expect reads the last one, and the
	 * expand test also reads the one before it.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Context context;
	private ServiceController<? extends IntentService> controller;
	/**
	 * Grows across a test so that every startCommand gets a new start id.
	 */
	private int startId;

	public PlaylistManagerTest(Class<? extends IntentService> cls) {
		this.cls = cls;
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			// The actions are built from the tested class's prefix, so broadcasts from the other
			// two classes never match.
			filter.addAction(broadcast(b));
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Clears any playlist an earlier test left in the static field before onCreate runs.
		setCurrent(null);
		controller = Robolectric.buildService(cls).create();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
	}

	@Test
	public void saveThenLoadGivesTheSamePlaylistFresh() {
		// Sets author and image URI, which the builder does not, so the round trip checks that
		// they are saved too.
		Playlist saved = playlist();
		saved.author = "Ann";
		saved.imageUri = "http://127.0.0.1/a.png";
		setCurrent(saved);
		expect("PLAYLIST_SAVED", PlaylistStatus.SAVED, job("ACTION_SAVE", "p.json"));
		// Clearing the current playlist first proves that the load below fills it from the file.
		setCurrent(null);

		Intent loaded = expect("PLAYLIST_LOADED", PlaylistStatus.FRESH, job("ACTION_LOAD", "p.json"));
		assertEquals("p1", loaded.getStringExtra(f("EXTRA_PLAYLIST_ID")));
		Playlist p = current();
		// Description and category are never set, and they must come back as null rather than as
		// empty strings.
		assertEquals(Arrays.asList("p1", "Mix", null, null, "Ann", "http://127.0.0.1/a.png"),
				Arrays.asList(p.id, p.name, p.description, p.category, p.author, p.imageUri));
		AudioItem t = p.tracks.get(0);
		assertEquals(Arrays.asList(1, "a.wav", "A", "d", "file"),
				Arrays.asList(p.tracks.size(), t.path, t.title, t.description, t.trackType));
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
		new Playlist.PlaylistFile(playlist()).write(context, "p.json");
		OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		// Waits 5 ms so the file is older than the 1 ms maximum age below, which gives STALE
		// instead of FRESH.
		Thread.sleep(5);

		expect("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE,
				job("ACTION_LOAD", "p.json").putExtra(f("EXTRA_MAX_AGE_MILLISECS"), 1L));
		expect("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, job("ACTION_LOAD", "none.json"));
		expect("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, job("ACTION_LOAD", "bad.json"));
		// An empty filename gives a general ERROR broadcast rather than PLAYLIST_NOT_LOADED, but
		// the stored status is still ERROR_LOADING.
		expect("ERROR", PlaylistStatus.ERROR_LOADING, job("ACTION_LOAD", ""));
		assertNull(current());
	}

	@Test
	public void expandFillsTheTracksAndSavesThem() throws Exception {
		setCurrent(new Playlist.PlaylistBuilder("p2", "Tones").build());
		expect("PLAYLIST_SAVED", PlaylistStatus.SAVED,
				expand().putExtra(f("EXTRA_SAVE_AFTER_EXPANDING"), true));
		// Saving after expanding sends two broadcasts, EXPANDED and then SAVED, so the second to
		// last one is the expansion.
		Intent expanded = received.get(received.size() - 2);
		assertEquals(broadcast("PLAYLIST_EXPANDED"), expanded.getAction());
		assertEquals("p2", expanded.getStringExtra(f("EXTRA_PLAYLIST_ID")));
		String[] titles = context.getResources().getStringArray(R.array.track_titles);
		List<AudioItem> tracks = current().tracks;
		assertEquals(titles.length, tracks.size());
		assertEquals(titles[3], tracks.get(3).title);
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// Reads x.json, the filename that expand() passes, to show the saved file holds the
		// expanded tracks.
		file.read(context, "x.json");
		assertEquals(titles[3], file.toPlaylist(context).tracks.get(3).title);

		setCurrent(null);
		// With no current playlist there is nothing to expand, and the job reports
		// ERROR_EXPANDING.
		expect("ERROR", PlaylistStatus.ERROR_EXPANDING, expand());
	}

	@Test
	public void expandedPlaylistSkipsAndRewindsInSoundboardService() {
		setCurrent(new Playlist.PlaylistBuilder("p2", "Tones").build());
		expect("PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED, expand());
		// Every data source gets a 10 s duration so any track of the expanded playlist can be
		// played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ServiceController<SoundboardService> player =
				Robolectric.buildService(SoundboardService.class).create();
		String[] files = context.getResources().getStringArray(R.array.track_files);

		// Passes only if SoundboardService steps through the playlist the manager expanded: SKIP
		// from the first file reaches "Tone C sharp", and REWIND comes back to "Tone A".
		player.withIntent(new Intent("com.example.app.soundboard.action.PLAY", Uri.parse(files[0]),
				context, SoundboardService.class)).startCommand(0, 1);
		player.withIntent(new Intent("com.example.app.soundboard.action.SKIP")).startCommand(0, 2);
		assertEquals("Tone C sharp", player.get().getTitle());
		player.withIntent(new Intent("com.example.app.soundboard.action.REWIND")).startCommand(0, 3);
		assertEquals("Tone A", player.get().getTitle());
		player.destroy();
	}

	@Test
	public void cancelEndsAQueuedLoadOrExpand() throws Exception {
		new Playlist.PlaylistFile(playlist()).write(context, "p.json");
		cancelQueued(job("ACTION_LOAD", "p.json"));
		// No new job is started here; the cancelled load was already queued by cancelQueued, so
		// this only waits and checks.
		expect("ERROR", PlaylistStatus.CANCELLED_LOADING, null);
		assertNull(current());

		controller.destroy();
		// The second case runs on a newly created service of the same class.
		controller = Robolectric.buildService(cls).create();
		setCurrent(playlist());
		// Clearing the list makes the count below cover only the cancelled expand, which must send
		// exactly one broadcast.
		received.clear();
		cancelQueued(expand());
		expect("ERROR", PlaylistStatus.CANCELLED_EXPANDING, null);
		assertEquals(1, received.size());
		// The cancelled expand leaves the playlist with the single track it started with.
		assertEquals(1, current().tracks.size());
	}

	/** Starts the job, CANCEL while it is queued, then lets the worker run. */
	private void cancelQueued(Intent job) {
		// Pausing the worker keeps the job waiting on it, so the job has not begun when CANCEL is
		// delivered; unPause then lets the worker run.
		shadowOf(worker()).pause();
		start(job);
		start(job("ACTION_CANCEL", null));
		shadowOf(worker()).unPause();
	}

	/** Starts the job if any, waits for the worker; asserts the last broadcast and stored status. */
	private Intent expect(String broadcast, PlaylistStatus status, Intent job) {
		if (job != null) {
			start(job);
		}
		idle();
		Intent last = received.get(received.size() - 1);
		assertEquals(broadcast(broadcast), last.getAction());
		// The status extra is compared only when the broadcast carries one.
		if (last.hasExtra(f("EXTRA_STATUS"))) {
			assertEquals(status.name(), last.getStringExtra(f("EXTRA_STATUS")));
		}
		// The first manager class names its static status reader getStoredStatus and the other two
		// name it readStatus. All three take a ContextWrapper.
		String read = cls == Audioplayer_1607207481_6a07aff050_PlaylistManager.class
				? "getStoredStatus" : "readStatus";
		assertEquals(status, ReflectionHelpers.callStaticMethod(cls, read,
				ClassParameter.from(ContextWrapper.class, context)));
		return last;
	}

	private void idle() {
		// The worker goes first so its broadcasts are queued; LocalBroadcastManager then delivers
		// them when the main looper is idled.
		shadowOf(worker()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Looper worker() {
		// mServiceLooper is IntentService's private field that holds the worker thread's looper.
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	private void start(Intent job) {
		controller.withIntent(job).startCommand(0, ++startId);
	}

	private Intent job(String action, String filename) {
		// The filename may be null, as it is for ACTION_CANCEL.
		return new Intent(f(action), null, context, cls).putExtra(f("EXTRA_FILENAME"), filename);
	}

	private Intent expand() {
		return job("ACTION_EXPAND", "x.json")
				.putExtra(f("EXTRA_FILES_RES_ID"), R.array.track_files)
				.putExtra(f("EXTRA_TITLES_RES_ID"), R.array.track_titles)
				.putExtra(f("EXTRA_DESCRIPTIONS_RES_ID"), R.array.track_descriptions)
				.putExtra(f("EXTRA_TRACK_TYPES_RES_ID"), R.array.track_types);
	}

	private static Playlist playlist() {
		return new Playlist.PlaylistBuilder("p1", "Mix").addTracks(new String[] {"a.wav"},
				new String[] {"A"}, new String[] {"d"}, new String[] {"file"}).build();
	}

	private String f(String name) {
		// Reads a static String constant by name, so every name the tests use must exist on all
		// three classes.
		return ReflectionHelpers.getStaticField(cls, name);
	}

	private String broadcast(String name) {
		// A broadcast action is the class's prefix, then "broadcast.", then the name, for example
		// prefix plus "broadcast.PLAYLIST_SAVED".
		return ReflectionHelpers.callStaticMethod(cls, "getActionPrefix") + "broadcast." + name;
	}

	private Playlist current() {
		return ReflectionHelpers.callStaticMethod(cls, "getCurrentPlaylist");
	}

	private void setCurrent(Playlist playlist) {
		ReflectionHelpers.callStaticMethod(cls, "setCurrentPlaylist",
				ClassParameter.from(Playlist.class, playlist));
	}
}
