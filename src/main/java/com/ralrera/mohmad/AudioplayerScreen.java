/*
 * Binds to SoundboardService, loads the screen's playlist through a subclass's playlist manager
 * and lists its tracks, and a tap on a track starts playback. Between onResume and onPause, a 500
 * ms handler loop reads the service's state to show or hide the control panel, write the title and
 * position, and enable the buttons. The info control shows dialog 3 and asks the subclass to fetch
 * track info. The result comes back through showTrackInfo; the subclass fills trackDetailsText
 * before dialog 2 shows, and closing that dialog restarts the loop. Subclasses supply the intents,
 * broadcasts, playlist and details flag.
 */
package com.ralrera.mohmad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: the tracks of the screen's playlist, playing a chosen track
 * through SoundboardService with the controls on a sliding panel, and a track's details in dialog
 * 2, with dialog 3 showing while they are read.
 */
public abstract class AudioplayerScreen extends Activity {
	/**
	 * Ids for the managed dialogs of showDialog, onCreateDialog and removeDialog; the subclasses'
	 * helpers use them too.
	 */
	static final int DIALOG_TRACK_DETAILS = 2;
	static final int DIALOG_READING_TRACK_INFO = 3;

	/**
	 * Period of the track updates while the screen is in front, in milliseconds.
	 */
	private static final long UPDATE_PERIOD = 500;

	/**
	 * Null until the screen is bound to the service.
	 */
	SoundboardService service;

	/**
	 * The track chosen last, whose details the info control shows.
	 */
	AudioItem track;

	/**
	 * The text dialog 2 shows; fillInTrackDetails sets it.
	 */
	String trackDetailsText = "";

	/**
	 * Starts empty; the playlist receiver hands it the tracks once the playlist manager
	 * broadcasts.
	 */
	private final TrackAdapter adapter = new TrackAdapter();

	private SlidingPanel panel;

	private TextView trackTime;

	private Button playPause, stop, skip, rewind, info;

	private final Handler handler = new Handler();

	/**
	 * Each run reposts itself, so one post keeps updating every UPDATE_PERIOD until
	 * removeCallbacks takes it off the queue.
	 */
	private final Runnable trackUpdater = new Runnable() {
		@Override
		public void run() {
			updateTrack();
			handler.postDelayed(this, UPDATE_PERIOD);
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Updating at once shows the service's state without waiting for the next tick.
			service = ((LocalBinder<SoundboardService>) binder).getService();
			updateTrack();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With service null, playbackState reads Stopped, so this update hides the panel and
			// disables the controls.
			service = null;
			updateTrack();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Index 2 is PLAYLIST_NOT_LOADED: with no saved playlist a new one is built and
			// expanded, and its PLAYLIST_EXPANDED broadcast later fills the list; the other two
			// broadcasts hand the adapter the playlist's tracks list itself.
			if (playlistBroadcasts()[2].equals(intent.getAction()))
				startService(createExpandIntent());
			else if (currentPlaylist() != null)
				adapter.setTracks(currentPlaylist().tracks);
		}
	};

	/**
	 * The intent loading this screen's playlist through its playlist manager.
	 */
	abstract Intent createLoadIntent();

	/**
	 * Gives the playlist manager a new playlist and returns the intent expanding it with the app's
	 * tracks and saving it.
	 */
	abstract Intent createExpandIntent();

	/**
	 * The playlist manager's broadcasts PLAYLIST_LOADED, PLAYLIST_EXPANDED and
	 * PLAYLIST_NOT_LOADED, in this order.
	 */
	abstract String[] playlistBroadcasts();

	/**
	 * May be null; every caller here checks before using it.
	 */
	abstract Playlist currentPlaylist();

	/**
	 * Reads the item's info with a TrackInfoFetcher and this screen's callback.
	 */
	abstract void fetchTrackInfo(AudioItem item);

	/**
	 * True while dialog 2 shows; keeps the info control disabled.
	 */
	abstract boolean showingDetails();

	/**
	 * Called when dialog 2 has been closed.
	 */
	abstract void detailsDismissed();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		final RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);
		panel = (SlidingPanel) findViewById(R.id.panel);
		trackTime = (TextView) findViewById(R.id.track_time);
		playPause = (Button) findViewById(R.id.play_pause);
		stop = (Button) findViewById(R.id.stop);
		skip = (Button) findViewById(R.id.skip);
		rewind = (Button) findViewById(R.id.rewind);
		info = (Button) findViewById(R.id.info);
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is enabled only when Playing or Paused, so the else branch sends
				// PLAY_IF_PAUSED to a paused service.
				if (playbackState() == AudioService.PlaybackState.Playing)
					sendAction("com.example.app.soundboard.action.PAUSE");
				else
					sendAction("com.example.app.soundboard.action.PLAY_IF_PAUSED");
			}
		});
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAction("com.example.app.soundboard.action.STOP");
			}
		});
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAction("com.example.app.soundboard.action.SKIP");
			}
		});
		rewind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAction("com.example.app.soundboard.action.REWIND");
			}
		});
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown before the fetch starts, so a result that comes back at once still finds
				// dialog 3 there to remove.
				showDialog(DIALOG_READING_TRACK_INFO);
				fetchTrackInfo(track);
			}
		});

		// All three playlist broadcasts go to one receiver, which tells them apart by action.
		final IntentFilter filter = new IntentFilter();
		for (String action : playlistBroadcasts())
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the broadcast the load ends with has a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// BIND_AUTO_CREATE creates the service if it isn't running; service stays null until
		// onServiceConnected.
		bindService(new Intent(this, SoundboardService.class), connection, Context.BIND_AUTO_CREATE);
		startService(createLoadIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Updates run only while the screen is in front; onPause stops them.
		updateTrackPeriodicallyOn();
	}

	@Override
	protected void onPause() {
		updateTrackPeriodicallyOff();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration and binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_READING_TRACK_INFO) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		// setMessage reads trackDetailsText when the dialog is built, so the text must be filled
		// in before showDialog.
		if (id == DIALOG_TRACK_DETAILS) {
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_details)
					.setMessage(trackDetailsText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// Made anew with the next details.
					removeDialog(DIALOG_TRACK_DETAILS);
					detailsDismissed();
					// Restarts the updates that the details path stopped.
					updateTrackPeriodicallyOn();
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on the UI thread what a fetch ended with: the error helper when the fetch stored an
	 * error, the details listener when the track has details, else the empty details helper.
	 */
	final void showTrackInfo(final TrackInfo trackInfo, String error,
			final DetailsListener detailsListener, Runnable emptyDetails, Runnable errorRunnable) {
		// An error wins even when trackInfo carries details; every branch posts to the UI thread,
		// so views are touched only there.
		if (error != null)
			runOnUiThread(errorRunnable);
		else if (trackInfo == null || trackInfo.details == null)
			runOnUiThread(emptyDetails);
		else
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					detailsListener.onDetails(trackInfo.details);
				}
			});
	}

	/**
	 * Plays the item: a file track from its path, a url track through the service's URL action.
	 */
	final void play(AudioItem item) {
		// Set before starting, so the info control refers to the chosen track.
		track = item;
		// Only trackType "url" picks the URL action; any other value, null included, plays through
		// PLAY.
		final String action = "url".equals(item.trackType) ? "com.example.app.soundboard.action.URL"
				: "com.example.app.soundboard.action.PLAY";
		// The path goes as the intent's data and the title as an extra.
		startService(new Intent(action, Uri.parse(item.path), this, SoundboardService.class)
				.putExtra("com.example.app.extra.TITLE", item.title));
	}

	private void sendAction(String action) {
		startService(new Intent(action, null, this, SoundboardService.class));
	}

	/**
	 * Reads Stopped while unbound, so callers need no null check on service to get the state.
	 */
	private AudioService.PlaybackState playbackState() {
		return service != null ? service.state : AudioService.PlaybackState.Stopped;
	}

	final void updateTrackPeriodicallyOn() {
		// Removing first keeps a second call from starting a second loop.
		handler.removeCallbacks(trackUpdater);
		handler.post(trackUpdater);
	}

	final void updateTrackPeriodicallyOff() {
		handler.removeCallbacks(trackUpdater);
	}

	/**
	 * Shows the panel while a track is playing, paused or preparing, with its title and time.
	 */
	private void updateTrack() {
		final AudioService.PlaybackState state = playbackState();
		// Preparing counts as shown too; only Stopped hides the panel.
		panel.setShown(state != AudioService.PlaybackState.Stopped, true);
		// After a skip or rewind the info control follows the track the service plays.
		if (service != null && track != null && currentPlaylist() != null)
			for (AudioItem item : currentPlaylist().tracks)
				if (service.getTitle().equals(item.title))
					track = item;
		// Only Playing or Paused get a position, and both states imply service is non-null; e.g. a
		// position of 75300 ms gives 75 s, shown as the title plus "01:15".
		if ((state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
				&& service.player != null)
			trackTime.setText(service.getTitle() + "  "
					+ DateUtils.formatElapsedTime(service.player.getCurrentPosition() / 1000));
		else if (service != null)
			trackTime.setText(service.getTitle());
		// Runs on every tick, so the controls follow the state within UPDATE_PERIOD.
		enableDisableComponents();
	}

	/**
	 * Enables the controls that the playback state allows; the info control stays off while
	 * dialog 2 shows.
	 */
	final void enableDisableComponents() {
		// Stop is enabled in any state but Stopped, Preparing included; play/pause, skip and
		// rewind need Playing or Paused.
		final AudioService.PlaybackState state = playbackState();
		final boolean started = state == AudioService.PlaybackState.Playing
				|| state == AudioService.PlaybackState.Paused;
		playPause.setEnabled(started);
		// The label reads Pause only while Playing.
		playPause.setText(state == AudioService.PlaybackState.Playing ? R.string.pause : R.string.play);
		stop.setEnabled(state != AudioService.PlaybackState.Stopped);
		skip.setEnabled(started);
		rewind.setEnabled(started);
		// track is null until a track has been played; showingDetails keeps a second details
		// request off while dialog 2 shows.
		info.setEnabled(state != AudioService.PlaybackState.Stopped && track != null && !showingDetails());
	}

	static final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		private List<AudioItem> tracks = new ArrayList<AudioItem>();

		void setTracks(List<AudioItem> tracks) {
			// Replaces the list reference and rebinds every row.
			this.tracks = tracks;
			notifyDataSetChanged();
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	/**
	 * Keeps the item bound last, since holders are reused for other positions as the list scrolls.
	 */
	static final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final TextView title, description;

		private AudioItem item;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.track_title);
			description = (TextView) view.findViewById(R.id.track_description);
			view.setOnClickListener(this);
		}

		void bind(AudioItem item) {
			this.item = item;
			title.setText(item.title);
			description.setText(item.description);
		}

		/**
		 * The item view was inflated with the list's context, which is this screen's activity, so
		 * the cast reaches play.
		 */
		@Override
		public void onClick(View view) {
			((AudioplayerScreen) view.getContext()).play(item);
		}
	}
}
