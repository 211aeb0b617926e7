/*
 * Plays one track at a time from a Playlist using a single MediaPlayer. It is driven by start
 * intents, which onStartCommand dispatches, and by the MediaPlayer callbacks, all on the main
 * thread. Every track start goes through startTrack, which saves the old track's position, picks
 * the asset, cached file or URL as the source and prepares asynchronously; onPrepared then seeks
 * to the saved position and starts. State changes go through setPlayerState, which mirrors the
 * state into the playlist, broadcasts it and adjusts the foreground notification. Playlists loaded
 * elsewhere arrive through the static hooks and are applied on the main thread by takePlaylist.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the playlist that a screen hands it. The screens bind it (ServiceBinder), send it the
 * play, pause, stop, previous and next actions as service intents and follow it through local
 * broadcasts. Positions and durations are in milliseconds. Through AudioCacheService, while it is
 * bound, a downloaded track plays from its file and each track starts where it was last left.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing lasts from startTrack until onPrepared; only Playing and Paused count as prepared,
	 * so positions and seeks are read from the player only then.
	 */
	public enum PlayerState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi";

	/**
	 * Service intent actions that onStartCommand dispatches on.
	 */
	private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";

	/**
	 * Extras of a PLAY intent: the track index, and, for a PLAY fired after a download, the
	 * playlist id, manager prefix, track title and the PendingIntent that makes the manager load
	 * the playlist.
	 */
	private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Local broadcasts to the screens; broadcast() gives each of them CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	/**
	 * Extras of those broadcasts: the state name, the position after a seek, the title being
	 * played and an error text.
	 */
	private static final String EXTRA_STATE = PREFIX + ".extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

	/** Extra of the screen intent that the notification opens. */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/** A failing track is prepared again this many times before the service gives up. */
	private static final int MAX_RETRIES = 3;
	/**
	 * Channel for the foreground notification, created in onCreate on Android O and later; the
	 * fixed id makes each update replace the same notification.
	 */
	private static final String NOTIFICATION_CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static hooks. */
	private static volatile AudioService instance;

	/**
	 * Failures of the current track so far. Each failure prepares the track again until the count
	 * reaches MAX_RETRIES. The screens reset it when they hand over a playlist.
	 */
	public int retryCount;

	/**
	 * Whether the service starts playing on its own once a playlist it asked a manager to load
	 * arrives (a PLAY intent fired by AudioCacheService after a download).
	 */
	private boolean playWhenReady;
	/**
	 * The playlist being played; the screens set it through setPlaylist and the managers replace
	 * it through takePlaylist.
	 */
	private Playlist playlist;
	/**
	 * The track started last, kept apart from the playlist's index so it can be found again in a
	 * fresh copy of the playlist and compared when resuming.
	 */
	private AudioItem currentItem;
	private PlayerState playerState = PlayerState.Stopped;
	/** Used only while there is no playlist to hold the mode. */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText;
	/**
	 * Null while stopped or between tracks; a new player is made for each track, and the callbacks
	 * ignore any player that is no longer this one.
	 */
	private MediaPlayer mediaPlayer;
	/** Whether the current track plays from its downloaded file rather than its URL. */
	private boolean playingCachedFile;
	/** Where the current track starts once prepared: the position saved in its cache entry. */
	private int resumePosition;

	/**
	 * Null until the binding connects, so a track started earlier plays without its cached file or
	 * saved position.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder hands over the AudioCacheService instance; the cast expects the bound
			// service to return a ServiceBinder.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};

	/** A PLAY intent waiting for its playlist to be loaded by a playlist manager. */
	private String pendingPlaylistId;
	/**
	 * -1 while no PLAY intent waits.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;
	/**
	 * Listens for the waiting manager's failure broadcasts; registered only while a PLAY intent
	 * waits.
	 */
	private BroadcastReceiver managerReceiver;

	/**
	 * Main-thread handler on which the static playlist hooks run takePlaylist.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		this.handler = new Handler(Looper.getMainLooper());
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			this.notificationManager.createNotificationChannel(channel);
		}
		// Text reported before any track has started.
		this.nowPlayingText = getString(R.string.no_track);
		// bindService reports whether the binding was made; onDestroy unbinds only in that case.
		this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
		// Published last, so the static hooks only ever find a service whose handler is already
		// set.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so a newer service instance is not lost.
		if (instance == this) {
			instance = null;
		}
		// The player is released without storing its position and without any state broadcast.
		releasePlayer();
		unregisterManagerReceiver();
		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Screens bind with START, or with the PLAY intent they have just started the service
		// with. Either way the binder is the same.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
		// restarting the service with a null intent after it is killed.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		} else if (ACTION_NEXT.equals(action)) {
			next();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by a playlist manager on its worker thread once it has loaded a fresh playlist.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	/**
	 * Called by a playlist manager on its worker thread once it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	private static void deliverPlaylist(final Playlist playlist) {
		// The field is read once, so a concurrent onDestroy cannot null it between the check and
		// the use; playlists arriving while no service runs are dropped.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			// The hooks run on a manager's worker thread, so the playlist is applied on the main
			// thread, alongside the player callbacks.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(playlist);
				}
			});
		}
	}

	/**
	 * A manager's playlist either answers a waiting PLAY intent, or replaces an older copy of the
	 * same playlist, keeping the current track.
	 */
	private void takePlaylist(Playlist fresh) {
		// An empty playlist is ignored in both cases.
		if (fresh.size() == 0) {
			return;
		}
		if (this.pendingPlaylistId != null && this.pendingPlaylistId.equals(fresh.id)) {
			// Example: pending index 2 with title T; if item 2 is not titled T but item 4 is,
			// index 4 plays; if no item has title T, index 2 stays and play() checks it.
			int index = this.pendingTrackIndex;
			// The title tells the downloaded track, in case the saved order has changed since.
			if (this.pendingTitle != null) {
				AudioItem item = fresh.getItem(index);
				if (item == null || !this.pendingTitle.equals(item.title)) {
					for (int i = 0; i < fresh.size(); i++) {
						if (this.pendingTitle.equals(fresh.getItem(i).title)) {
							index = i;
							break;
						}
					}
				}
			}
			// Read before clearPending resets it; when the flag is false the fresh playlist is not
			// taken at all.
			boolean play = this.playWhenReady;
			clearPending();
			if (play) {
				this.playlist = fresh;
				play(index);
			}
		} else if (this.playlist != null && this.playlist != fresh && this.playlist.isSameAs(fresh)) {
			int index = this.currentItem != null ? fresh.indexOf(this.currentItem) : -1;
			if (fresh.isValidIndex(index)) {
				fresh.setCurrentIndex(index);
			}
			fresh.playerState = this.playerState;
			this.playlist = fresh;
		}
	}

	private void handlePlay(Intent intent) {
		// -1 when missing, which play() reports as an error.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// AudioCacheService fires this after a download. Unless the service still holds that
		// playlist, the playlist's manager loads it, and the track plays when it arrives.
		if (playlistId != null && loadIntent != null &&
				(this.playlist == null || !playlistId.equals(this.playlist.id))) {
			// Any earlier waiting PLAY intent is replaced.
			this.pendingPlaylistId = playlistId;
			this.pendingTrackIndex = index;
			this.pendingTitle = intent.getStringExtra(EXTRA_TITLE);
			this.playWhenReady = true;
			registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
			try {
				// The manager answers through onPlaylistLoaded or onPlaylistExpanded, or with a
				// failure broadcast caught by the manager receiver.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				clearPending();
				sendError(getString(R.string.error_no_playlist));
			}
			return;
		}
		play(index);
	}

	/**
	 * Resumes the paused track when asked for it again, otherwise starts the track at index.
	 */
	private void play(int index) {
		// Resuming needs the paused player, the same index and the same item at it, so a changed
		// playlist restarts the track instead.
		if (this.playerState == PlayerState.Paused && this.playlist != null &&
				index == this.playlist.getCurrentIndex() &&
				AudioItem.isSame(this.playlist.getItem(index), this.currentItem)) {
			this.mediaPlayer.start();
			setPlayerState(PlayerState.Playing);
		} else if (this.playlist == null || this.playlist.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
		} else if (!this.playlist.isValidIndex(index)) {
			sendError(getString(R.string.error_could_not_get_selected_item));
		} else {
			startTrack(index);
		}
	}

	private void startTrack(int index) {
		// Saved first, while the old player is still prepared and its position can be read.
		storeProgress(CacheItem.CacheState.STOPPED, false);
		releasePlayer();
		this.playlist.setCurrentIndex(index);
		this.currentItem = this.playlist.getItem(index);
		String uri = this.currentItem.uri;
		// A downloaded track plays from its file; a live stream has no position to go back to.
		boolean live = this.currentItem.type.isLiveStream();
		// Example: a remote, non-live URI that the cache knows maps to its file path, which is
		// used only if the file still exists; otherwise the URI is streamed.
		String cachedPath = this.audioCacheService != null && this.currentItem.isRemote() && !live &&
				this.audioCacheService.isCached(uri) ? this.audioCacheService.getFilePath(uri) : null;
		this.playingCachedFile = cachedPath != null && new File(cachedPath).exists();
		// The saved position is taken whether the track plays from its file or streams; live
		// streams, and tracks started while the cache is unbound, start at 0.
		this.resumePosition = this.audioCacheService != null && !live ? this.audioCacheService.getItem(uri).progress : 0;
		this.nowPlayingText = this.currentItem.title;
		// Screens learn of the new track and its title before the state turns to Preparing.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
		broadcast(textIntent);
		setPlayerState(PlayerState.Preparing);

		// All listeners are set before prepareAsync, so no callback of this player is missed.
		MediaPlayer player = new MediaPlayer();
		this.mediaPlayer = player;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (this.currentItem.isAsset()) {
				// Asset tracks live in the playlist's asset folder.
				String folder = this.playlist.folder;
				// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
				// folder uses the uri alone.
				String path = folder != null && folder.length() > 0 ?
						folder + "/" + this.currentItem.uri : this.currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed once the player has taken its data source.
					afd.close();
				}
			} else {
				player.setDataSource(this.playingCachedFile ? cachedPath : uri);
			}
			// Preparation runs in the background; onPrepared or onError follows on the main
			// thread.
			player.prepareAsync();
		} catch (Exception e) {
			// Setup failures take the same retry path as player errors.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void pause() {
		// Only a playing track pauses; in Preparing or Stopped the action is ignored.
		if (this.playerState == PlayerState.Playing) {
			this.mediaPlayer.pause();
			// The position is saved with state PAUSED while the player is still prepared.
			storeProgress(CacheItem.CacheState.PAUSED, false);
			setPlayerState(PlayerState.Paused);
		}
	}

	private void stop() {
		// A PLAY intent still waiting for its playlist is dropped too.
		clearPending();
		// Stopping again does nothing more and broadcasts no state.
		if (this.playerState != PlayerState.Stopped) {
			storeProgress(CacheItem.CacheState.STOPPED, false);
			releasePlayer();
			setPlayerState(PlayerState.Stopped);
		}
	}

	private void next() {
		if (this.playlist != null && this.playlist.size() != 0) {
			// The playlist chooses the next index by its own repeat and shuffle rules; the track
			// at that index restarts even if it is the same one.
			this.playlist.next(Playlist.AdvanceReason.MANUAL);
			startTrack(this.playlist.getCurrentIndex());
		}
	}

	private void previous() {
		if (this.playlist != null && this.playlist.size() != 0) {
			// The playlist chooses the previous index by its own rules, and that track starts from
			// its saved position.
			this.playlist.previous();
			startTrack(this.playlist.getCurrentIndex());
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Callbacks of a released player are ignored.
		if (player == this.mediaPlayer) {
			// The seek finishes later, and onSeekComplete broadcasts the new position.
			if (this.resumePosition > 0) {
				player.seekTo(this.resumePosition);
			}
			player.start();
			setPlayerState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (player == this.mediaPlayer) {
			// A finished track starts from the beginning next time.
			storeProgress(CacheItem.CacheState.STOPPED, true);
			// Released before advancing, so the following startTrack finds no player and cannot
			// overwrite the stored 0 with this track's end position.
			releasePlayer();
			// The playlist follows its repeat mode and play order; past the end there is no track.
			if (this.playlist != null) {
				// COMPLETED lets the playlist's repeat mode decide whether the same track, the
				// next one or none follows.
				this.playlist.next(Playlist.AdvanceReason.COMPLETED);
			}
			if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
				startTrack(this.playlist.getCurrentIndex());
			} else {
				setPlayerState(PlayerState.Stopped);
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		if (player != this.mediaPlayer) {
			return true;
		}
		releasePlayer();
		// Example: with retryCount at 0, a track may be prepared again three times, at counts 1, 2
		// and 3; the fourth failure stops and broadcasts the error.
		if (this.retryCount < MAX_RETRIES && this.playlist != null &&
				this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
			this.retryCount++;
			startTrack(this.playlist.getCurrentIndex());
		} else {
			setPlayerState(PlayerState.Stopped);
			sendError(getString(R.string.error_could_not_get_selected_item));
		}
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		if (player == this.mediaPlayer) {
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			// The position is read once the seek is done, so screens get where the player actually
			// landed.
			intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
			broadcast(intent);
		}
	}

	/**
	 * Keeps the prepared track's position, or 0 for a completed one, in its cache entry with the
	 * given state, while the cache service is bound.
	 */
	private void storeProgress(CacheItem.CacheState state, boolean completed) {
		// Only a prepared player has a position; while Preparing nothing is stored, so a track
		// that never started keeps its earlier saved position.
		if (this.audioCacheService != null && this.mediaPlayer != null && isPrepared()) {
			this.audioCacheService.updateProgress(this.currentItem.uri,
					completed ? 0 : this.mediaPlayer.getCurrentPosition(), state);
		}
	}

	private void releasePlayer() {
		if (this.mediaPlayer != null) {
			// The field is cleared before release, so callbacks for this player fail the identity
			// check.
			MediaPlayer player = this.mediaPlayer;
			this.mediaPlayer = null;
			player.release();
		}
	}

	private void setPlayerState(PlayerState state) {
		this.playerState = state;
		// The playlist holds a copy of the state, so screens that read the playlist see it too.
		if (this.playlist != null) {
			this.playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		broadcast(intent);
		updateNotification();
	}

	/**
	 * While a track plays the service runs in the foreground with a notification that opens the
	 * playlist's screen. A paused track keeps the notification, a stopped one removes it.
	 */
	private void updateNotification() {
		// Preparing leaves the notification as it was.
		if (this.playerState == PlayerState.Playing) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(this.nowPlayingText)
					.setOngoing(true)
					.setShowWhen(false);
			if (this.playlist != null && this.playlist.className != null) {
				Intent screenIntent = new Intent();
				screenIntent.setClassName(this, this.playlist.className);
				screenIntent.putExtra(EXTRA_FROM_NOTIFICATION, true);
				// With request code 0 and no flags, an existing PendingIntent for the same screen
				// is reused as it is.
				builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, 0));
			}
			// Raises the service to the foreground and posts the notification in one call.
			startForeground(NOTIFICATION_ID, builder.build());
		} else if (this.playerState == PlayerState.Paused) {
			// false keeps the notification shown while the service leaves the foreground.
			stopForeground(false);
		} else if (this.playerState == PlayerState.Stopped) {
			stopForeground(true);
		}
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
		// to be in the filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The manager that loads a waiting PLAY intent's playlist reports a failed load under its own
	 * prefix. The PLAY intent is then dropped.
	 */
	private void registerManagerReceiver(String managerPrefix) {
		unregisterManagerReceiver();
		if (managerPrefix != null) {
			// The prefix is joined to the action names with no separator.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A failure that arrives after the pending state has been cleared is ignored.
					if (AudioService.this.pendingPlaylistId != null) {
						clearPending();
						sendError(getString(R.string.error_no_playlist));
					}
				}
			};
			this.broadcastManager.registerReceiver(this.managerReceiver, filter);
		}
	}

	private void unregisterManagerReceiver() {
		if (this.managerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.managerReceiver);
			this.managerReceiver = null;
		}
	}

	/**
	 * Resets every part of a waiting PLAY intent, playWhenReady included, and stops listening for
	 * its manager.
	 */
	private void clearPending() {
		this.pendingPlaylistId = null;
		this.pendingTrackIndex = -1;
		this.pendingTitle = null;
		this.playWhenReady = false;
		unregisterManagerReceiver();
	}

	public PlayerState getPlayerState() {
		return this.playerState;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	/** The current track keeps playing; the new playlist's current index is the service's. */
	public void setPlaylist(Playlist playlist) {
		// The playlist is taken as it is; the player state reaches it with the next
		// setPlayerState.
		this.playlist = playlist;
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		// takePlaylist reads this flag when a waiting playlist arrives; handlePlay sets it to true
		// itself.
		this.playWhenReady = playWhenReady;
	}

	/** Milliseconds, or -1 when no track is prepared. */
	public int getCurrentPosition() {
		return isPrepared() ? this.mediaPlayer.getCurrentPosition() : -1;
	}

	/** Milliseconds, or -1 when no track is prepared. */
	public int getDuration() {
		return isPrepared() ? this.mediaPlayer.getDuration() : -1;
	}

	public boolean isPlaying() {
		return this.playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return this.playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return this.playerState == PlayerState.Stopped;
	}

	/** Whether the current track comes over the network rather than from the assets or the cache. */
	public boolean isStreaming() {
		return this.currentItem != null && !this.currentItem.isAsset() && !this.playingCachedFile;
	}

	/**
	 * Paused counts as prepared because the player keeps its position while paused.
	 */
	public boolean isPrepared() {
		return this.playerState == PlayerState.Playing || this.playerState == PlayerState.Paused;
	}

	public String getNowPlayingText() {
		return this.nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The service's own field answers only while no playlist is held.
		return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Stored in both places, so a mode set while there is no playlist is still reported until
		// one arrives.
		this.repeatMode = repeatMode;
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist the order is reported as sequential.
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Milliseconds; ignored while no track is prepared. */
	public void seekTo(int position) {
		if (isPrepared()) {
			// The result comes back through onSeekComplete as a position broadcast.
			this.mediaPlayer.seekTo(position);
		}
	}

	/**
	 * Screens build the service intents with these getters, because the constants are private.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
