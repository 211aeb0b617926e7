package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} -- an asynchronous, self-stopping worker for the {@link Playlist}
 * lifecycle: loading from and saving to a local file, and expanding a playlist into a track list
 * built from string-array resources.
 * Results are reported through local broadcasts; the current status is persisted in
 * {@link SharedPreferences} and can be read with {@link #readStatus}.
  */
public class Audio572899_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
	 * Fallback for a status that cannot be read from the playlist manager's
	 * {@link SharedPreferences}, and initial value for any variable that's supposed to contain
	 * a playlist status.
	 */
	@NonNull
	private static final PlaylistStatus DEFAULT_PLAYLIST_STATUS = PlaylistStatus.UNKNOWN;

	/**
	 * Name of the worker thread.
	 */
	@NonNull
	private static final String SERVICE_NAME = "Audio572899_PlaylistManager";

	/**
	 * Prefix for all actions and broadcasts of this service.
 	 */
	@NonNull
	private static final String ACTION_PREFIX =
			"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.";

	/**
	 * Prefix for all intent extras of this service.
	 */
	@NonNull
	private static final String EXTRA_PREFIX =
			"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Local broadcasts
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Name of the preferences file holding the status, and the key of the status in it.
    @NonNull
	private static final String
		PREFERENCES_STATUS = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager",
		STATUS_KEY = "STATUS";
	private static final String EXTRA_STATUS_NAME = EXTRA_PREFIX + "extra.STATUS";

	// Local broadcast manager:
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance while the process lives. LOAD and
	 * EXPAND replace it; SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	// Set when a cancel action arrives; checked by the worker thread.
	volatile private boolean cancelled;
	/**
	 * Written on the worker thread and read on the main thread by onDestroy, hence volatile.
	 */
	@NonNull
	private volatile PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio572899_PlaylistManager() {
		super(SERVICE_NAME);
	}
    /**
     * Replaced on every load and save, so cancellation and onDestroy act only on the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Builds the track list of an expanded playlist.
	 */
	private volatile Playlist.Builder playlistBuilder;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the PlaylistManager is in the middle of (playlist) SAVING, continue
		if ((this.status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((playlistBuilder != null)
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the cancel action right away, before it reaches the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs onHandleIntent for one intent at a time on its worker thread, so
			// a queued cancel would only run after the current job. It is acted on here, on the
			// main thread, while the load or expansion is still going.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the current loader and
				// expander. The intent still goes to super below and reaches onHandleIntent, where
				// it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads, expands or saves a playlist, depending on the intent's action.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String file =
					intent.getStringExtra(Audio572899_PlaylistManager.EXTRA_FILENAME);
			final long maxAge =
					intent.getLongExtra(Audio572899_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
							DateUtils.DAY_IN_MILLIS);
			Playlist fileAsPlaylist = null;
			// A null or empty name fails at once with ERROR_LOADING. When the name was null, the
			// error broadcast carries no file name.
			if ((file != null) && !"".equals(file)) {
				fileAsPlaylist = loadPlaylist(file, maxAge);
			} else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
				return;
			}
			// Checked after the load, so a cancel that arrived meanwhile is reported as
			// CANCELLED_LOADING through BROADCAST_ERROR, even if a playlist was read. That
			// playlist then does not become current.
			if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled())
					|| ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null);
				return;
			}
			if (fileAsPlaylist != null) {
				Intent broadcastIntent = null;
				if ((fileAsPlaylist != null)) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(fileAsPlaylist);
					broadcastIntent.putExtra(EXTRA_FILENAME, file);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fileAsPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {  // null -- no file on disk or failed
				// The status here is whatever loadPlaylist left, for example NOT_FOUND or STALE,
				// so receivers can tell a missing file from an outdated one.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS_NAME, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, file);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist resultPlaylist = null;
			String playlistId = (playlist != null) ? playlist.id : null;
			// All four resource IDs must be supplied. A missing extra leaves 0, and getStringArray
			// throws Resources.NotFoundException for an ID that doesn't exist.
			final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					resDescriptions =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name is excluded here. A null name passes, and savePlaylist then
			// reports ERROR_SAVING after the EXPANDED broadcast.
			final boolean saveAfterExpanding = !"".equals(fileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				// cancelled in interim!
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (playlist != null) ? playlist.id : null);
				return;
			} else if (playlist != null) {
				final Resources playlistResources = this.getResources();
				if (playlistResources != null) {
					playlistBuilder =
							new Playlist.Builder(playlist.id, playlist.folder);
					if (playlistBuilder != null) {
						final String[] playlistFiles = playlistResources.getStringArray(resFiles),
								playlistTitles = playlistResources.getStringArray(resTitles),
								playlistDescriptions =
										playlistResources.getStringArray(resDescriptions),
								playlistTrackTypes =
										playlistResources.getStringArray(resTrackTypes);
						// The builder starts from the current playlist's create mode, modes and class
						// name; the resource arrays are then passed to addTracks.
						playlistBuilder.createMode =
								(playlist != null) ? playlist.createMode : null;
						playlistBuilder.shuffleMode =
								(playlist != null) ? playlist.shuffleMode : null;
						playlistBuilder.repeatMode =
								(playlist != null) ? playlist.repeatMode : null;
						playlistBuilder.className =
								(playlist != null) ? playlist.className : null;
						resultPlaylist =
								playlistBuilder.addTracks(playlistFiles, playlistTitles,
										playlistDescriptions, playlistTrackTypes).build();
					}
				}
			}
			// Cancellation is checked first, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING even when a result was built, and the current playlist is kept.
			if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (resultPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(resultPlaylist);
				Intent broadcastIntent = null;
				if ((resultPlaylist != null)) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(resultPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
					savePlaylist(resultPlaylist, fileName);
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING keeps onDestroy from cancelling the loader while the file is written.
			this.setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}

	/**
	 * @param filename Name of the playlist file to load
	 * @param maxAge Maximum age in milliseconds; {@code 0} or less accepts any age
	 *
	 * @return A {@link Playlist} read from the specified file, or {@code null} if it is missing,
	 * stale, cancelled or unreadable
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// The time is taken before load, so time spent loading does not add to the age.
					// With maxAge 86,400,000 (one day), a file stamped 25 hours ago has age
					// 90,000,000 and is STALE. A timestamp ahead of the clock gives a negative
					// age, which is also STALE. With maxAge 0 neither check applies.
					final long age = now - playlistFile.timestamp;
					if (maxAge > 0
							&& (age < 0                  /* from the future! */
							|| age > maxAge          /* too old */)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();  // logcat
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * @param p Playlist to save
	 * @param file Filename under which to save, if not {@code null}
	 */
	private void savePlaylist(@Nullable final Playlist p, @Nullable final String file) {
		if ((p == null) || (file == null) || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
			return;
		}
		// Also set here for saves started after expanding, so onDestroy leaves this write alone.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, file);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(file);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}

	/**
	 * Sets and persists the current {@link PlaylistStatus}.
	 *
	 * @param status Current state of a {@link Playlist}-processing request
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the status is stored before any following broadcast is
		// sent, and readStatus sees it.
		persistStatus(STATUS_KEY, status);
	}

	/**
	 * Stores a status in the playlist manager's {@link SharedPreferences}, so that it can be read
	 * even after a new instance of the service is started.
	 *
	 * @param key Preference key under which to store the status
	 * @param status NON-{@code null}
	 */
	private void persistStatus(@Nullable final String key, @NonNull final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_STATUS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the last persisted {@link PlaylistStatus}.
	 *
	 * @return the persisted status, or {@link #DEFAULT_PLAYLIST_STATUS} if none was stored
	 * @see #persistStatus(String, PlaylistStatus)
	 */
	@NonNull
	static PlaylistStatus readStatus(final ContextWrapper callingContext) {
		PlaylistStatus result = DEFAULT_PLAYLIST_STATUS;
		final SharedPreferences prefs =
				callingContext.getSharedPreferences(PREFERENCES_STATUS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, DEFAULT_PLAYLIST_STATUS.name()));
		}
		return result;
	}

	/**
	 * @return {@code true} if the persisted status is {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return {@code true} if the persisted status is {@link PlaylistStatus#LOADING}
	 * or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return {@code true} if the persisted status is {@link PlaylistStatus#SAVING}
	 * or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isSavingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param file Name of file to load
	 * @return Intent set up to load {@code file}, with action {@link #ACTION_LOAD}
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio572899_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, file);
		// 0 disables the age check in loadPlaylist, so a file of any age is loaded.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Send a local broadcast that a playlist has been saved.  Called from
	 * background so {@link android.os.Handler}s and the like must be handled by listeners.
	 */
	private void broadcastSaved(final String file) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Send a local broadcast carrying the current status after an error or cancellation, with the
	 * file name and playlist ID when they are known.
	 */
	private void broadcastError(final String file, final String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name and playlist ID are added only when known, so receivers must allow either
		// extra to be absent. The status extra is always present.
		result.putExtra(EXTRA_STATUS_NAME, this.status.name());
		if (file != null) {
			result.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}
}
