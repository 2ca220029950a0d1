/*
 * Launches one player activity per case, as the launcher would, and binds it to a
 * SoundboardService created beforehand. Any service the screen starts is run by hand through
 * runServices. The second parameter is a detail line that only that screen's info dialog is
 * expected to show for the first track. Track metadata and read errors come from
 * ShadowMediaMetadataRetriever entries registered in the test. The info test polls while idling
 * the looper, because TrackInfoFetcher answers on its own thread.
 */
package com.ralrera.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * Each player screen, started from its launcher intent, with its services run as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerScreensTest {
	/**
	 * The second value is used as each case's name in reports.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audioplayer_1607211074_63b73bc836.class, "Genre: Drone" },
				{ Audioplayer_1607211156_e7df96fc71.class, "Year: 1999" } });
	}

	private final Class<? extends Activity> screen;
	private final String ownDetail;
	private final Application app = RuntimeEnvironment.getApplication();
	private SoundboardService service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public AudioplayerScreensTest(Class<? extends Activity> screen, String ownDetail) {
		this.screen = screen;
		this.ownDetail = ownDetail;
	}

	@Before
	public void launch() {
		// Every track reports a 60-second length and no preparation delay, so the player reaches
		// Playing without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(SoundboardService.class).create().get();
		// Binding to SoundboardService returns this instance's binder, so the activity and the
		// test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SoundboardService.class), service.onBind(null));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, screen.getName());
		// setup runs the activity through create, start, resume and visible, so its views and
		// track list are laid out before any test looks at them.
		controller = Robolectric.buildActivity(screen, main).setup();
		activity = controller.get();
		// Runs whatever services the launch started before any test checks state.
		runServices();
	}

	@After
	public void close() {
		controller.destroy();
	}

	@Test
	public void showsThePlaylistTracks() {
		// Titles are read from the rows the list has drawn, in playlist order.
		assertEquals(Arrays.asList("Tone A", "Tone C sharp", "Tone E", "Tone A high"),
				Arrays.asList(titleOf(0), titleOf(1), titleOf(2), titleOf(3)));
	}

	@Test
	public void playsAChosenTrackWithThePanelIn() {
		View panel = activity.findViewById(R.id.panel);
		// The panel stays hidden until a track is chosen.
		assertEquals(View.GONE, panel.getVisibility());
		choose(0);
		assertEquals(AudioService.PlaybackState.Playing, service.state);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Pause", ((TextView) activity.findViewById(R.id.play_pause)).getText().toString());

		((AudioplayerScreen) activity).play(new AudioItem("http://127.0.0.1/a.mp3", "A", "", "url"));
		// play for a track of type url starts a service with the URL action and the track's
		// address as its data.
		Intent url = shadowOf(app).getNextStartedService();
		assertEquals("com.example.app.soundboard.action.URL", url.getAction());
		assertEquals("http://127.0.0.1/a.mp3", url.getDataString());
	}

	/**
	 * Unreadable tracks (codes -1 and -3) show the toast; a later track with metadata shows its
	 * details, one without shows empty fields.
	 */
	@Test
	public void infoShowsTheDetailsOrTheError() {
		String[] files = app.getResources().getStringArray(R.array.track_files);
		// Keyed on the same data source the fetcher opens. Track 2 throws IllegalArgumentException
		// when opened, and track 3 throws a general runtime error.
		ShadowMediaMetadataRetriever.addException(source(files[2]), new IllegalArgumentException("no"));
		ShadowMediaMetadataRetriever.addException(source(files[3]), new RuntimeException("bad"));
		// Track 0 gets an artist, genre and year but no album, so its dialog must show an empty
		// Album line.
		ShadowMediaMetadataRetriever.addMetadata(source(files[0]),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source(files[0]),
				MediaMetadataRetriever.METADATA_KEY_GENRE, "Drone");
		ShadowMediaMetadataRetriever.addMetadata(source(files[0]),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		// toasts is the number of toasts expected so far: 1 after track 2 and 2 after track 3,
		// since each error shows its own.
		for (int track = 2, toasts = 1; track <= 3; track++, toasts++) {
			final int count = toasts;
			askInfo(track, () -> ShadowToast.shownToastCount() == count);
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}

		String details = askInfo(0, AudioplayerScreensTest::detailsShowing);
		assertTrue(details, details.startsWith("Title: Tone A\nArtist: The Artist\nAlbum: \n"));
		// The screen-specific line, such as "Year: 1999", must appear somewhere in the dialog.
		assertTrue(details, details.contains(ownDetail));
		// Dismissed so the wait for track 1 cannot succeed on this dialog before the new one
		// appears.
		ShadowDialog.getLatestDialog().dismiss();

		details = askInfo(1, AudioplayerScreensTest::detailsShowing);
		// Track 1 has no metadata registered, so every field after the title is empty.
		assertTrue(details, details.startsWith("Title: Tone C sharp\nArtist: \nAlbum: \n"));
	}

	private static DataSource source(String path) {
		// Must match how the fetcher builds its source from the context and the parsed URI, or the
		// registered entries would not apply.
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path));
	}

	private static boolean detailsShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A ProgressDialog can be showing while the fetch runs, so only another kind of dialog
		// counts as the answer.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
	}

	/**
	 * Plays the track, presses the info control and waits for the fetch; returns dialog 2's text.
	 */
	private String askInfo(int track, BooleanSupplier done) {
		choose(track);
		View info = activity.findViewById(R.id.info);
		// The info control must be enabled once a track has been chosen.
		assertTrue(info.isEnabled());
		info.performClick();
		// Up to 500 polls of 10 ms, about five seconds. Each sleep lets the fetcher thread post
		// its answer, and idling the looper then delivers it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!done.getAsBoolean())
			fail("no answer from the info control");
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "";
	}

	private void choose(int track) {
		trackView(track).performClick();
		runServices();
	}

	private View trackView(int position) {
		RecyclerView list = activity.findViewById(R.id.track_list);
		// Works only for rows the RecyclerView has laid out. A position with no view holder throws
		// NullPointerException.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String titleOf(int position) {
		return ((TextView) trackView(position).findViewById(R.id.track_title)).getText().toString();
	}

	/**
	 * Runs each service the screen started, then the main looper past a track update.
	 */
	private void runServices() {
		Intent intent;
		do {
			// Commands for SoundboardService go straight to the instance created in launch. Any
			// other service is built as an IntentService, handles its intent once on this thread
			// and is destroyed.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (name.equals(SoundboardService.class.getName()))
					service.onStartCommand(intent, 0, 1);
				else
					Robolectric.buildIntentService(classOf(name), intent).create().handleIntent().destroy();
			}
			// 600 ms of looper time lets delayed track updates run. Those can start more services,
			// so the outer loop repeats until none are waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	private static Class<? extends IntentService> classOf(String name) {
		try {
			return Class.forName(name).asSubclass(IntentService.class);
		} catch (ClassNotFoundException e) {
			// An unknown class fails the test instead of surfacing as a checked exception.
			throw new AssertionError(e);
		}
	}
}
