/*
 * Shows an audio playlist in a RecyclerView with music controls, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * here from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio218677_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers; onStop saves
 * the playlist, cancels the cache sync and releases them, so connections and receivers live
 * between those two calls. The playlist field is shared state: serviceHoldsPlaylist compares it
 * with the service's playlist to decide whether controls, receiver and context menu act on live
 * playback.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as item and context listener for
 * AudioListAdapter; refreshPlaylistAdapter passes this instance in all three roles.
 */
public class Audio218677 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextListener {

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean autoLoadEnabled = true;
	/**
	 * Root of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills it
	 * and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	int currentColorTheme = -1;
	/**
	 * Background color of the music controls, set only when onToolbarSwatchReady receives a value
	 * other than -1.
	 */
	int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and a value equal to the no_track string tells updatePlaybackUi and the
	 * receiver that no real title is showing.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
	 * for null because calls can arrive before the connection exists.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * These fields hold the contents of track info dialog 2. They outlive recreation through the
	 * instance state bundle, so a dialog open at rotation reopens with the same text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read when that dialog is
	 * prepared, and cleared once the fetch ends or is cancelled; a saved non-null value marks the
	 * screen as resumed in onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info loader, if any; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Saved under the key LastBad7Html and compared by isNewUrl; a live stream whose uri equals it
	 * is shown without a Shoutcast query.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the playlist comes from the manager's file rather than being built here; it
	 * enables reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of the first track once both a playlist and the service exist. It is true
	 * only for a fresh start that did not come from a notification, and whichever of
	 * onServiceConnected or refreshPlaylistAdapter runs with both present clears it.
	 */
	private boolean shouldAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item, kept only while needRefreshAction is true; its action view is expanded to show
	 * progress and collapsed to hide it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
	 * the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is on screen; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. When the service already holds a matching playlist,
	 * onServiceConnected replaces this with the service's instance so both share one current
	 * index.
	 */
	private Playlist playlist;
	/**
	 * Set when the cache service connects, cleared on disconnect and in onStop.
	 */
	private boolean cacheServiceBound;
	private CacheStatusListener cacheStatusListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it; used for the generic share text.
	 */
	int appLabelRes = -1;
	/**
	 * Group (1 to 3) and list position of a set-as-sound request, kept while permission dialogs
	 * and the settings screen are shown, since those callbacks carry no position. -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	/**
	 * One Toast object reused by showToast, so repeated messages update the same toast.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; onCreate calls applyToolbarColors, which replaces them from the
	 * toolbar theme when one resolves.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, while serviceBindRequested is set when
	 * bindService is called, so onStart does not bind again while a connection is still pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the context menu entries and the share action; nothing in this class
	 * changes them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Visibility decision for the blink runnable, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler on the thread that creates the activity; track info results are posted through it so
	 * dialog work runs there.
	 */
	private final Handler handler = new Handler();
	private int lastDisplayRotation = -1;
	/**
	 * Index from the AutoPlayTrack extra; -1 means none. Used once, then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Runs when the playback service connects: seeds or adopts the service's playlist, refreshes
	 * the controls and performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder i) {
			// The service is taken from the binder's service field through get(); the result is
			// checked for null below.
			audioService = (AudioService)((ServiceBinder)i).service.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist restarts the blinking time label.
			if(audioService != null && serviceHoldsPlaylist()) {
				if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if(blinkTimer != null) {
						blinkTimer.start();
					}
				}

			}
			Playlist audioServicePlaylist;
			if(playlist != null && audioService != null) {
				audioServicePlaylist = audioService.getPlaylist();
				// A service with no tracks receives this playlist without being told to play.
				if(audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setPlayWhenReady(false);
				} else if(playlist.isSameAs(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.retryCount = 0;
					audioService.setPlayWhenReady(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A track index from the launching intent wins over plain auto-play. Both are
				// cleared once used, so a later reconnect after onStop/onStart does not start
				// playback again. As in refreshPlaylistAdapter, they play only while the service is
				// idle.
				boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if(autoPlayTrackIndex >= 0) {
					if(idle) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				} else if(shouldAutoPlay) {
					if(idle) {
						playTrackAt(0);
					}
					shouldAutoPlay = false;
				}
			}

			// The icons follow the current modes, now that the service can also supply them.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Runs when the cache service connects: selects its data file, merges the screen-specific
	 * file, and starts a CacheSyncTask against the connected service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder i) {
			audioCacheService = (AudioCacheService)((ServiceBinder)i).service.get();
			cacheServiceBound = true;
			// The current file is set before mergeAndDeleteCache is called with the
			// screen-specific file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio218677_cache.dat");
			// owner must be set before execute, because doInBackground reads the activity's fields
			// through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio218677.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatusListener = null;
		}
	};
	/**
	 * Toggles the current time label each tick. With blinkVisible false the label is hidden and
	 * the flag becomes true, so the next tick shows it again. Started when the service is paused
	 * on this playlist, stopped by stopBlink and onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}

		}
	});
	/**
	 * Copies the service position to the seek bar and time label, then posts itself again after
	 * 1000 ms only while playing, so it ends by itself once playback stops. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}

				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from the activity_000_classes array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio218677_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the music controls and the track list, restores the saved state
	 * and either starts loading the playlist or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio218677_activity_title);
		// The music controls come from a ViewStub. setInflatedId(View.NO_ID) keeps the id set
		// in the inflated layout itself.
		ViewStub stub = this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedChildControls = stub.inflate();
			// If inflation yields no view, the stub is set GONE so it takes no space.
			if(inflatedChildControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not yet known; updatePlayPauseButtons repeats the same
		// lazy lookup.
		if(this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, as these calls use it without a null check.
		// setHasFixedSize tells RecyclerView that item changes do not alter its own size.
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Resolved once and kept for later share text.
		if(this.appLabelRes == -1) {
			this.appLabelRes = ActivityLabels.getLabelRes(this);
		}

		// resumed becomes true when the track info dialog was open or an info fetch was pending;
		// it later forces a maximum age of 0 for the playlist load.
		boolean resumed = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			resumed = this.showingTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrackItem != null) {
				resumed = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A saved status text is shown again right away, before the service connects.
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if(intent != null) {
			// Example: a first launch without extras gives autoPlayTrackIndex -1 and
			// shouldAutoPlay true; a launch from a notification or any recreation gives
			// shouldAutoPlay false, so playback is not started again.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		this.shouldAutoPlay = (savedInstanceState == null && !fromNotification);
		// When no load is running, the playlist source is decided here; otherwise a load started
		// earlier is still going and its broadcast delivers the playlist.
		if(!Audio218677_PlaylistManager.isLoading(this)) {
			// isExpandable reports whether the resource playlist can be expanded. An expandable
			// playlist is loaded from the playlist file by the manager, and the answer arrives in
			// PlaylistManagerReceiver.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218677_track_types, R.array.Audio218677_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// Age limit passed to the manager: 86400000 ms, one day, for a normal start; 0
				// when restoring with track info showing or pending.
				long maxAge;
				if(!this.showingTrackInfo && !resumed) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}

				this.loadPlaylistFile(maxAge);
			} else {
				// A non-expandable playlist is built right here from the resource arrays with the
				// current modes. The id Audio218677/playlist_2 is the same one expandPlaylist
				// uses.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio218677/playlist_2";
				builder = builder.addTracks(this, R.array.Audio218677_track_files, R.array.Audio218677_track_titles, R.array.Audio218677_track_descriptions, R.array.Audio218677_track_types);
				builder.createMode = Playlist.CreateMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.className = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed; on recreation they already came from the
			// bundle.
			if(savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218677_track_types, R.array.Audio218677_track_files);
			}

			if(Audio218677_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ContentAds.loadAd(this, this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.lastDisplayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color.
		this.applyToolbarColors(-1);
	}

	/**
	 * Derives the control colors and applies them. A swatchColor of -1 takes the toolbar theme's
	 * text color as primary; any other value is used as is. The secondary color is derived from
	 * the primary through the theme and goes to the shuffle and repeat indicators, while the
	 * primary goes to the buttons, title and times.
	 */
	private void applyToolbarColors(int swatchColor) {
		int toolbarTheme;
		if(swatchColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme, primaryColor keeps its previous value.
			if(toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = swatchColor;
		}

		// Without a theme the secondary color equals the primary.
		this.secondaryColor = this.primaryColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		// Views are looked up on each call here rather than through the cached fields.
		ImageView playButton = findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	/**
	 * Gives audio_event: Audio lowercased plus _event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getStreamType(this);
		// The cache service is bound in the same guarded block, so it is bound exactly when the
		// audio service is.
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			// Binding carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent playerIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
			this.bindService(playerIntent, this.serviceConnection, BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.STATE_CHANGED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Controls are reset now; onServiceConnected refreshes them when the service arrives.
		this.updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			ContentAds.refresh();
			PlaylistStatus status = Audio218677_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ContentAds.loadAd(this, this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is handed to the manager for saving unless the manager is already saving
		// or expanding.
		if(this.playlistExpandable) {
			if(!Audio218677_PlaylistManager.isSaving(this)) {
				this.savePlaylistFile();
			}
		}

		if(this.cacheSyncTask != null) {
			// cancel(true) also interrupts the worker thread; the task's loops stop early on
			// isCancelled.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A binding still waiting for its connection, or whose service disconnected, is released
		// too. The cache service was bound beside it in onStart.
		if(this.cacheServiceBound || this.serviceBindRequested) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if(this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// Receivers are unregistered and set to null, which lets onStart register fresh ones.
		if(this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next update looks them up again; updatePlaybackUi takes
		// a null trackTitleView as the cue to refresh the title.
		this.trackTitleView = null;
		this.seekBar = null;
		// Collapses the refresh progress and clears any deferred progress request.
		this.hideRefreshAction();
		// The blink timer would keep this screen alive; onServiceConnected starts it again.
		this.blinkTimer.stop();
	}

	@Override
	public void onDestroy() {
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it as
	 * "Audio218677_playlist.json". The source playlist travels through setCurrentPlaylist, not the intent.
	 * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio218677_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio218677/playlist_2";
		builder.createMode = Playlist.CreateMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		// The source playlist carries only the id, modes and class name; the manager gets the
		// tracks from the resource ids in the intent.
		Playlist sourcePlaylist = builder.build();
		Audio218677_PlaylistManager.setCurrentPlaylist(sourcePlaylist);
		managerIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218677_track_files);
		managerIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218677_track_titles);
		managerIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218677_track_descriptions);
		managerIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218677_track_types);
		managerIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", "Audio218677_playlist.json");
		managerIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(managerIntent);
		this.showRefreshAction();
	}

	/**
	 * Binds this.playlist to the list, restores the saved scroll position and then performs any
	 * pending auto-play. Without a playlist or service the auto-play flags are kept for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as context, click listener and
			// context listener; later calls only swap its playlist.
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio218677));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		// Same rule as onServiceConnected: play only when the service is stopped, or paused on
		// another playlist. The launch index is cleared even if it did not play; when neither flag
		// is set the method returns before clearing shouldAutoPlay.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrackIndex >= 0) {
				boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame) {
					this.playTrackAt(this.autoPlayTrackIndex);
				}

				this.autoPlayTrackIndex = -1;
			} else if(this.shouldAutoPlay) {
				boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame) {
					this.playTrackAt(0);
				}
			} else {
				return;
			}

			this.shouldAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}

		this.playTrackAt(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Starts playback of one list position. The playlist's current index is set first, so the
	 * service sees it when it receives the playlist. Nothing is sent when the adapter has no item
	 * there or the service is not bound, though the index has already moved.
	 */
	private void playTrackAt(int position) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null?(AudioItem)adapter.getItem(position):null;
		if(audioItem != null && this.audioService != null) {
			// The playlist is handed over with retries reset and playWhenReady off, then the PLAY
			// intent with TRACK_INDEX does the starting. startService keeps the service running
			// apart from the binding.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setPlayWhenReady(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX", position);
			this.startService(playIntent);
			// Nulling the title view makes updatePlaybackUi fetch the new title from the service.
			this.trackTitleView = null;
			// If the connection was lost, the play intent is also used to bind again.
			if(!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(playIntent, this.serviceConnection, BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}

		}
	}

	/**
	 * Named preferences file for the repeat and shuffle modes, separate from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the preferences in
	 * that order, then shows the message if one is given. commit writes synchronously.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist. The service's
	 * playlist is shuffled only when its order differs from the local one: if it is the same
	 * instance just shuffled above, hasSameOrder is true and it is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if(this.audioService != null) {
			audioServicePlaylist = this.audioService.getPlaylist();
		}

		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				if(this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Saved preference first, then the playlist, then the service, then OFF. The later fallbacks
	 * apply only when loadSavedRepeatMode returns null, which happens only without a preferences
	 * object; otherwise a missing key already yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.loadSavedRepeatMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The stored text must be a RepeatMode constant name; valueOf throws IllegalArgumentException
	 * for any other string.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
	}

	/**
	 * Scrolls to the listIndex written by savePlaybackState, or to the top when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}

	}

	private void savePlaybackState() {
		if(this.layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible, is saved as
			// 0.
			int visiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(visiblePosition == -1) {
				visiblePosition = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null) {
				MenuItem selected = shuffleMenu.findItem(this.getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_on:R.id.shuffle_mode_off);
				if(selected != null) {
					selected.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
				if(repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// consumed stays false for any item not marked below, which then goes to the superclass.
		boolean consumed = false;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.refresh:
			// The list position is saved before the refresh so it can be restored when the
			// expanded playlist arrives.
			this.savePlaybackState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.share:
			String shareText = "";
			String title;
			// Share text comes from the service's current title plus its link, then from the
			// playlist's current item, then from a generic text built with the app's
			// label. A title equal to the no-track string is skipped.
			if(this.audioService != null && this.audioService.isPrepared()) {
				title = this.audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, title);
				}

				AudioItem audioItem = this.audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote()) {
					if(shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + audioItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = this.playlist.getCurrentItem();
				shareText = this.buildShareText(audioItem);
			}

			// When neither source gave text, the app's source name is shared.
			if(shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, ActivityLabels.getSourceName(this, this.appLabelRes));
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.shuffle_mode_off:
			this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Stop sends the stop action only when the service is bound, but the item counts as
		// handled either way.
		case R.id.stop:
			if(this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			consumed = true;
			break;
		default:
			break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					// Play always hands this playlist to the service and starts at the playlist's
					// current index, or 0 without a playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else if(id == R.id.prev) {
				// With the service on this playlist the service moves; otherwise only the local
				// cursor moves and the list is redrawn, without starting playback.
				if(this.serviceHoldsPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(prevIntent);
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter prevAdapter = this.recyclerView.getAdapter();
					if(prevAdapter != null) {
						prevAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.serviceHoldsPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(nextIntent);
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter nextAdapter = this.recyclerView.getAdapter();
					if(nextAdapter != null) {
						nextAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new state.
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for the new mode.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
				case OFF:
					this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * True only when the service is bound and holds a playlist matching this one by isSameAs; most
	 * playback UI and context actions are gated on it.
	 */
	private boolean serviceHoldsPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * The action is encoded in the group id and the list position in the item id. The groups are 6
	 * track info, 1 ringtone (only with a phone radio), 2 notification, 3 alarm, 4 share and 11-19
	 * download, play and cache entries. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.showRingtoneMenu && this.hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Download entries as the handlers of groups 11-19 check them; the item's cache state
			// comes from the cache service when it is bound.
			if(item != null && item.isRemote() && !item.type.isLiveStream()) {
				// Queued or downloading offers cancel (13); an already cached file offers delete
				// (19); otherwise both download-and-play (11) and download (12) are added. Without
				// the cache service the state counts as NONE.
				CacheItem.CacheState cacheState = this.audioCacheService != null?this.audioCacheService.getItem(item.uri).state:CacheItem.CacheState.NONE;
				if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if(this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}

			// Pause and stop apply to the service's current track on this playlist only.
			if(this.serviceHoldsPlaylist() && this.playlist.isCurrentIndex(position)) {
				if(this.audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				} else {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}

				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			} else {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}

			// Rewind is offered whenever the service is bound; its handler decides whether to seek
			// or only reset the stored progress.
			if(this.audioService != null) {
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
		}

	}

	/**
	 * Items carry the list position as item id and the action as group id, matching
	 * onCreateItemContextMenu. An item id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		} else {
			// The default label sits among the cases; Java matches by value, so any group not
			// listed still goes to the superclass.
			switch(item.getGroupId()) {
			// Groups 1 to 3 need WRITE_SETTINGS first, and the storage permission step runs only
			// once that is granted. Both steps keep the group and position in pendingRequestCode
			// and pendingTrackIndex.
			case 1:
				if(this.showRingtoneMenu) {
					if(this.canWriteSettings()) {
						this.requestStoragePermission(1, position);
					} else {
						this.requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if(this.showNotificationMenu) {
					if(this.canWriteSettings()) {
						this.requestStoragePermission(2, position);
					} else {
						this.requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if(this.showAlarmMenu) {
					if(this.canWriteSettings()) {
						this.requestStoragePermission(3, position);
					} else {
						this.requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if(this.showShareMenu) {
					Intent shareIntent = null;
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if(audioItem != null) {
							String shareText = this.buildShareText(audioItem);
							if(shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, ActivityLabels.getSourceName(this, this.appLabelRes));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			case 6:
				if(this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if(trackItem != null) {
						// The item is stored before showDialog(3); preparing that dialog reads it
						// and starts the fetch.
						this.pendingTrackItem = trackItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if(this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if(trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
						// Download and play: the PLAY intent is wrapped in a PendingIntent that
						// the cache side receives with the download. A new request code from
						// UniqueIds keeps this PendingIntent from matching an earlier one with
						// other extras.
						int requestCode = UniqueIds.next();
						Playlist currentPlaylist = this.playlist;
						String playImmediatelyTitle = trackItem.title;
						Intent intent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX", position);
						intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_MANAGER_PREFIX", Audio218677_PlaylistManager.getPrefix());
						if(playImmediatelyTitle != null && !playImmediatelyTitle.isEmpty()) {
							intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TITLE", playImmediatelyTitle);
						}

						// A second PendingIntent, with its own request code, wraps the manager's
						// load intent for the playlist file and travels as an extra.
						Intent loadPlaylistIntent = Audio218677_PlaylistManager.createLoadIntent(this, "Audio218677_playlist.json");
						PendingIntent loadPlaylistAction = PendingIntent.getService(this, UniqueIds.next(), loadPlaylistIntent, 0);
						intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_LOAD_INTENT", loadPlaylistAction);
						PendingIntent playImmediatelyAction = PendingIntent.getService(this, requestCode, intent, 0);
						if(playImmediatelyAction != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action starts it with the same autoplay PendingIntent.
							if(this.audioCacheService != null) {
								this.audioCacheService.startDownload(trackItem.uri, false, true, playImmediatelyAction);
							} else {
								Intent downloadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY_INTENT", playImmediatelyAction);
								this.startService(downloadIntent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if(trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
						// Plain download: the same two routes, with AUTOPLAY false and no
						// PendingIntent.
						if(this.audioCacheService != null) {
							this.audioCacheService.download(trackItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if(trackItem != null) {
						this.audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
				this.playTrackAt(position);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(position);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the position is the service's current track on this
				// playlist; retries are reset and playWhenReady cleared before the intent.
				if(this.audioService != null && this.playlist != null) {
					boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean itemIsCurrent = playlistSame && this.playlist.isCurrentIndex(position);
					if(itemIsCurrent) {
						this.audioService.retryCount = 0;
						this.audioService.setPlayWhenReady(false);
						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null) {
					boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean itemIsCurrent = playlistSame && this.playlist.isCurrentIndex(position);
					if(itemIsCurrent) {
						this.audioService.retryCount = 0;
						this.audioService.setPlayWhenReady(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;
			case 18:
				// For the current track the service seeks to 0 and the cached progress is reset;
				// for any other track only the cached progress is reset, which needs the cache
				// service. The list is redrawn only when something was reset.
				if(this.audioService != null && this.playlist != null) {
					boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean itemIsCurrent = playlistSame && this.playlist.isCurrentIndex(position);
					boolean progressReset = false;
					if(itemIsCurrent) {
						this.audioService.retryCount = 0;
						this.audioService.setPlayWhenReady(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}

						progressReset = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						progressReset = true;
					}

					if(progressReset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if(audioItem != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			}

			// Every listed group reports the item as handled, even when its checks let nothing
			// happen.
			return true;
		}
	}

	/**
	 * Second step of setting a sound. It stores the request and position, then shows a rationale
	 * dialog, asks the system, or saves at once when the permission is already granted.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;
		// Granted permission goes straight to saving; otherwise a rationale dialog or the system
		// request runs, and the pending fields stay set for the result callback.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						// One listener serves both buttons.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio218677.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showPermissionDialog(message, listener, cancelListener);
				return;
			}

			// The request code equals the menu group, which onRequestPermissionsResult maps back
			// to a sound type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Menu group to RingtoneManager type: 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION and
		// 3 gives TYPE_ALARM.
		switch(requestCode) {
		case 1:
			this.saveAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.saveAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.saveAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Once the sound is handed off, nothing is pending any more.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			// The saved position is used because this callback carries none of its own.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.saveAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.saveAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.saveAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * First step of setting a sound when the app cannot write system settings. It stores the
	 * request and explains; OK opens the system's write settings screen for this package with
	 * request code 50, whose result lands in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;
		String permissionMessage = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				// -2 and -1 are the values of DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
				case -2:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		this.showPermissionDialog(permissionMessage, clickListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime check, so writing is treated as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
	}

	/**
	 * Called when an info fetch finishes. Task and pending item are cleared at once, and the
	 * dialog work is posted to the handler. A null result, or the very object LoadResult.empty()
	 * returns, shows only title and description.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if(result != null && result != LoadResult.empty()) {
						// Example: item title A and song title B give A, a blank line, then B. The
						// Shoutcast text lists online status, current and unique listeners, peak,
						// maximum and bitrate on separate lines.
						String lineSep = System.getProperty("line.separator");
						if(result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true when the uri is set and differs from the last failed url.
	 */
	private boolean isNewUrl(String uri) {
		return uri != null && !uri.equals(this.lastFailedUrl);
	}

	/**
	 * Blanks the track info fields before a callback fills them for a new item.
	 */
	void resetTrackInfo() {
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
	}

	/**
	 * The fields hold the new item's info, so the dialog opens scrolled to the top.
	 */
	void scrollTrackInfoToTop() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * The fetch is over: task and pending item are cleared, as showTrackInfo does.
	 */
	void clearPendingTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach it.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the loader and removes the dialog so the next showDialog(3) creates
			// it anew; with no task running, nothing happens.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}

				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			// An empty or missing title shows the track_has_no_title text.
			TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
			if(titleText != null) {
				if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleText.setText(this.trackInfoTitle);
				} else {
					titleText.setText(this.getString(R.string.track_has_no_title));
				}
			}

			// Artist, album, year, Shoutcast and description follow one pattern: heading, divider
			// and text are shown when the field is non-empty, and all three are GONE otherwise.
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
			if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if(artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if(artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if(artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if(artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if(artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if(artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
			if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if(albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if(albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}

				if(albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if(albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if(albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if(albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
			if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if(yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if(yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if(yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if(yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if(yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if(yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if(shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if(shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if(shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if(shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if(shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if(shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
			if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if(descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if(descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if(descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll offset is applied in a posted runnable, after the new text has
					// been laid out; it is restored only when a description is present.
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if(descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}

				if(descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}

				if(descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			final AudioItem audioItem = this.pendingTrackItem;
			if(audioItem != null) {
				TrackInfoListener trackInfoListener;
				if(audioItem.type.isLiveStream()) {
					// Live streams are queried with ShoutcastInfoLoader, unless the uri equals
					// lastFailedUrl; then the info is shown at once with an empty result.
					if(this.isNewUrl(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						ShoutcastInfoLoader shoutcastInfoLoader = new ShoutcastInfoLoader(new Audio218677ShoutcastListener(this, audioItem));
						this.trackInfoTask = shoutcastInfoLoader;
						shoutcastInfoLoader.execute(audioItem.uri);
					} else {
						this.showTrackInfo(audioItem, LoadResult.empty());
					}
				} else {
					// Non-stream items use Audio218677InfoCallback; assets are read through
					// AssetInfoTask and all other uris through StreamInfoTask.
					this.pendingTrackItem = audioItem;
					trackInfoListener = new Audio218677InfoCallback(this, audioItem);
					if(audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.trackInfoTask = assetInfoTask;

						try {
							String uri = audioItem.uri;
							// A dialog restored before the playlist has loaded takes the folder
							// that this screen's playlists have.
							String folder = this.playlist != null ? this.playlist.folder : "Audio218677/playlist_2";
							// Example: folder X and uri a.mp3 open the asset X/a.mp3; an empty or
							// null folder opens the uri as is.
							String path = folder != null && !"".equals(folder)?folder + "/" + uri:uri;
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor, which the catch below handles.
							assetInfoTask.execute(this.getAssets().openFd(path));
							return;
						} catch(IOException e) {
							// If the asset can't be opened, the progress dialog is removed and the
							// info dialog opens showing title and description only.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if(this.handler != null) {
								this.handler.post(new Audio218677AssetErrorRunnable(this, audioItem));
							}

							return;
						}
					}

					StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
					this.trackInfoTask = streamInfoTask;
					streamInfoTask.execute(audioItem.uri);
				}
			} else if(this.handler != null) {
				this.handler.post(new Audio218677InfoErrorRunnable(this));
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a phone radio when setting a ringtone. Only then does SetRingtoneService get the
	 * item, the playlist folder and the RingtoneManager type; each failed check shows its own
	 * toast.
	 */
	private void saveAsSound(int position, int type) {
		Intent intent;
		if(isExternalStorageMounted()) {
			if(this.playlist != null) {
				AudioItem audioItem = null;
				if(this.playlist.isValidIndex(position)) {
					audioItem = this.playlist.getItem(position);
				}

				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if(!this.hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the three RingtoneManager types used by the menu are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only media reports a different state and does not count.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text from an item's fields and wraps it in listening_to. Example: title T,
	 * album A, no artist, year Y gives T (A, Y); a remote item then appends a space and its uri.
	 * An item without a title shares only its uri, and a null item an empty text inside the
	 * wrapper.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if(audioItem != null) {
			String title = audioItem.title;
			if(title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					shareText = title + " (";
					if(hasAlbum) {
						shareText = shareText + album;
						if(hasArtist) {
							shareText = shareText + ", " + artist;
						}

						if(hasYear) {
							shareText = shareText + ", " + year;
						}
					} else if(hasArtist) {
						shareText = shareText + artist;
						if(hasYear) {
							shareText = shareText + ", " + year;
						}
					} else if(hasYear) {
						shareText = shareText + year;
					}

					title = shareText + ")";
				}

				if(audioItem.isRemote()) {
					shareText = title;
					if(title.length() > 0) {
						shareText = title + " ";
					}

					shareText = shareText + audioItem.uri;
				} else {
					shareText = title;
				}
			} else {
				String uri = audioItem.uri;
				if(uri != null && uri.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, shareText);
	}

	/**
	 * With the refresh item known, its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	/**
	 * Collapses the refresh progress if the item exists and always drops any deferred request.
	 */
	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * seekBar is looked up again on every call. Controls are live only while the service holds
	 * this playlist; otherwise everything resets to 0:00 and no-track, and the time label stops blinking.
	 */
	private void updatePlaybackUi() {
		this.seekBar = this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.serviceHoldsPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is refreshed from the service when the title view was dropped, no
					// status text exists, or the status shows the no_track text.
					if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormat.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if(duration != -1) {
						this.setTotalTimeText(TimeFormat.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}

					// The 1000 ms updater is started only while playing; it stops itself when
					// playback ends.
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The seek listener is replaced on every call. Only user drags seek the service,
				// and only while it still holds this playlist; the time label follows the drag
				// either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(serviceHoldsPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				// The list is redrawn to match the reset controls.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Asks the manager to load the playlist file with the given maximum age; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.LOAD", null, this, Audio218677_PlaylistManager.class);
		loadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", "Audio218677_playlist.json");
		loadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist, not the intent, before the save is
	 * started.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.SAVE", null, this, Audio218677_PlaylistManager.class);
		saveIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", "Audio218677_playlist.json");
		Audio218677_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist. Example: while another screen's playlist plays, this screen still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.serviceHoldsPlaylist();
		if(this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * SHUFFLE only recolors with the primary color and keeps the current image; the other modes
	 * set the shuffle image with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * ONE_TRACK uses the repeat-one image; ONE_TRACK and ALL_TRACKS end tinted primary, OFF and
	 * any other mode secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
		if(repeatIcon != null) {
			switch(mode) {
			case OFF:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}
	}

	/**
	 * The time and title views are looked up lazily and cached; setTrackTitle also records
	 * statusText even when no view exists.
	 */
	private void setTotalTimeText(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	private void setCurrentTimeText(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Stopping happens only once the time label is known, and the label is then left visible.
	 */
	private void stopBlink() {
		if(this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	// True when the cache service resolves the path to a file that exists.
	private boolean cachedFileExists(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && (new File(this.audioCacheService.getFilePath(path))).exists();
	}

	// Hands the new playlist to the audio service, carrying over the current track where the service's playlist matches.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds another instance that does not match newPlaylist, nothing is handed
		// over. Otherwise the service's current track is carried into newPlaylist: by its old
		// index when that index still names the service's current item, else by searching for the
		// item and then its uri. The player state is copied before setPlaylist.
		if(this.audioService != null && newPlaylist != null) {
			Playlist origPlaylist = this.audioService.getPlaylist();
			if(origPlaylist != null) {
				Playlist.checkConsistency();
				// When the service still holds this.playlist itself, the index mapping is skipped
				// and only the player state is copied.
				if(!origPlaylist.isSameInstance(this.playlist)) {
					if(!origPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int trackIndex = origPlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.isSame(origPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentTrack = this.audioService.getCurrentItem();
						if(currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playerState = this.audioService.getPlayerState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Updates the controls from playback broadcasts. Every broadcast is ignored unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!serviceHoldsPlaylist()) {
				return;
			}

			AudioService.PlayerState state;
			if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.STATE");
				intent.getIntExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name; valueOf throws for a
				// missing or unknown name.
				state = AudioService.PlayerState.valueOf(stateName);
				switch(state) {
				case Stopped:
					if(seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// A real title is blanked on stop, while the no_track text stays.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlink();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;
				// Only Paused starts the blink timer; Stopped, Preparing and Playing all stop it.
				case Paused:
					updatePlayPauseButtons(false);
					if(blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				default:
					break;
				}

				// After each state change the list is redrawn so rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while seekBar is null, as after onStop until the
				// next updatePlaybackUi.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes no_track. A non-empty text is blanked when the
				// service is stopped and a real title is showing.
				if(nowPlayingText != null && nowPlayingText.length() != 0) {
					if(audioService != null) {
						state = audioService.getPlayerState();
						if(state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			} else {
				// Only ERROR changes the title here; TRACK_CHANGED leads to no change.
				if(!"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.TRACK_CHANGED".equals(action) && "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to playlist manager results. A loaded or expanded playlist is handed over through
	 * Audio218677_PlaylistManager.getCurrentPlaylist(), not through the intent. A null result leaves the
	 * current playlist in place.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service with the old
				// playlist: the service takes the new one when it has none or held the old one.
				boolean serviceTakesNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap, so the new playlist gets the current modes
				// instead of its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio218677_PlaylistManager.getCurrentPlaylist();
				if(updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back at once; for expanded ones, expandPlaylist
					// already asks the manager to save after expanding.
					savePlaylistFile();
					if(serviceTakesNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();
					if(audioService != null && serviceHoldsPlaylist()) {
						if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if(blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file: the playlist is rebuilt from resources through the manager.
				expandPlaylist();
			} else if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceTakesNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio218677_PlaylistManager.getCurrentPlaylist();
				if(updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(serviceTakesNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshAction();
			} else if(!"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Only an ERROR_EXPANDING status hides the progress; other error statuses and
				// PLAYLIST_SAVED leave the screen as is.
				if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.ERROR".equals(action)) {
					String stateName = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS");
					if(stateName != null) {
						PlaylistStatus errorStatus = PlaylistStatus.valueOf(stateName);
						switch(errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
						}
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	/**
	 * Reconciles cache entries with the playlist and playback state on a worker thread, then
	 * redraws the list on the main thread if anything changed. owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio218677 owner;

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not touch the list.
			Boolean syncedChanged = (Boolean)result;
			if(!this.isCancelled() && syncedChanged.booleanValue() && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean syncedChanged = false;
			if(this.owner.playlist != null && this.owner.audioCacheService != null) {
				// Both connectivity checks are read once per run and used for every track.
				boolean offlineUseAllowed = ConnectivityUtil.isOfflineUseAllowed();
				boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
				if(this.owner.audioService != null) {
					boolean playlistSame = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// With another playlist in the service, currentTrack is AudioItem.empty(), and
					// the later current-track checks are also gated by playlistSame.
					AudioItem currentTrack = playlistSame?this.owner.audioService.getCurrentItem():AudioItem.empty();
					int trackCount = this.owner.playlist.size();
					for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentTrack);
							if(this.owner.audioCacheService.hasFile(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								// A pinned entry stays pinned only while offline use is allowed and
								// its cached file still exists.
								if(cacheItem.pinned) {
									if(!(offlineUseAllowed && this.owner.cachedFileExists(cacheItem.fileName))) {
										this.owner.audioCacheService.setPinned(uri, false);
										syncedChanged = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded, unpinned entry is pinned while offline use is allowed when its
									// file exists. Otherwise its status falls back to NONE.
									if(offlineUseAllowed && this.owner.cachedFileExists(cacheItem.fileName)) {
										this.owner.audioCacheService.setPinned(uri, true);
									} else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									syncedChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With downloads allowed, a QUEUED entry is started again for
								// remote non-live items. PLAYING or STREAMING on any track that is
								// not the current one of this playlist is set to STOPPED.
								if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										this.owner.audioCacheService.download(audioItem.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistSame || !isCurrentTrack)) {
									this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									syncedChanged = true;
								}
							}

							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state it is left unchanged and the loop
							// moves on.
							if(playlistSame && isCurrentTrack) {
								if(this.owner.audioService.isPlaying()) {
									if(this.owner.audioService.isStreaming()) {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if(!this.owner.audioService.isPaused()) {
										continue;
									}

									this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}

								syncedChanged = true;
							}
						}
					}
				} else {
					// Without the service only the pin and downloaded-state rules run; nothing is
					// marked playing, paused or stopped.
					int trackCount = this.owner.playlist.size();
					for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							if(this.owner.audioCacheService.hasFile(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if(cacheItem.pinned) {
									if(offlineUseAllowed && this.owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									this.owner.audioCacheService.setPinned(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(offlineUseAllowed && this.owner.cachedFileExists(cacheItem.fileName)) {
										this.owner.audioCacheService.setPinned(uri, true);
									} else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								// Reached only when a pin was removed or added, or a downloaded
								// entry was reset to NONE.
								syncedChanged = true;
							}
						}
					}
				}
			} else if(this.owner.playlist != null) {
				AudioCacheService cacheService = this.owner.audioCacheService;
			}

			return Boolean.valueOf(syncedChanged);
		}
	}
}
