package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a Playlist on the service's worker thread, and
 * allows cancelling an operation. The manager saves the status of the current
 * operation in shared preferences, so that callers may check it without
 * waiting for a broadcast result. Results are sent as local broadcasts.
 */
public class Audio572896_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty. It is replaced only after a successful load or expand, so a failed one keeps
	 * the previous playlist.
	 */
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		// We use local broadcasts so other processes can't listen for them
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	public Audio572896_PlaylistManager() {
		super("Audio572896_PlaylistManager");
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is writing, so it is left to finish; only a pending or
		// running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A cancel request is handled here, before it is queued, so that it can
	 * stop an operation that is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked here on the main thread because onHandleIntent would only see this intent after
		// the running operation had finished.
		if (intent != null
				&& "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			// Nothing resets this flag, so every LOAD or EXPAND still queued to this instance also
			// reports cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Load a playlist from the specified filename.
	 * @param filename  playlist file to load
	 * @param maxAge  maximum age in milliseconds of the saved playlist,
	 * 0 or less accepts any age
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled read sets no status here and returns null.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a file saved 172800000 ms ago gives STALE. A
					// negative age, from a timestamp later than now, is also STALE unless maxAge
					// is 0 or less.
					if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p; 
	}

	/**
	 * Save the playlist to the specified filename.
	 * @param p Playlist to save
	 * @param filename  name of file to save into
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null filename is sent on as null, and broadcastError then leaves the FILENAME extra
		// out.
		if (p == null || filename == null|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader now holds the writer; onDestroy sees status SAVING and does not cancel
			// it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
			"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(
			"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAge);
					// If this was cancelled, don't go on and don't send the loaded broadcast
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// If we fail to load the file, broadcast a not-loaded message
					else if (p == null) {
						Intent i = new Intent();
						i.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
						i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(i);
					}
					// If we have loaded the playlist, just broadcast the loaded
					// message and the playlist's id
					else {
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", filename);
							i.putExtra(
								"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			}
			else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = Audio572896_PlaylistManager.getCurrentPlaylist();
				// EXPAND needs a playlist from an earlier load or expand.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				Playlist newPlaylist = null;
				Resources res = null;
				
				// The four array ids default to 0 when absent, so callers must pass all four as
				// existing string-array resources.
				int filesRes = intent.getIntExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descRes = intent.getIntExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRes = intent.getIntExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveTo = intent.getStringExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME");
				// A missing saveTo is null, passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					&& !"".equals(saveTo);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					if ((res = getResources()) != null) {
						expander = new Playlist.Builder(oldPlaylist.id,
							oldPlaylist.folder);
						if (expander != null) {
							// Give the expander the details of the old playlist
							// and the track resources; it builds the new playlist
							String[] files =
								res.getStringArray(filesRes);
							String[] titles =
								res.getStringArray(titlesRes);
							String[] descriptions =
								res.getStringArray(descRes);
							String[] trackTypes =
								res.getStringArray(trackTypesRes);
							expander.createMode = oldPlaylist.createMode;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							expander.className = oldPlaylist.className;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Tested before newPlaylist, so an expansion cancelled during build reports
				// cancelled even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				// If we were able to expand, broadcast success
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra(
							"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.PLAYLIST_ID",
							newPlaylist.id);
						broadcaster.sendBroadcast(i);
					}

					// If requested, save the expanded playlist into the
					// specified filename
					if (saveAfterExpanding) {
						// Moves status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
						// and sends a second broadcast.
						savePlaylist(newPlaylist, saveTo);
					}
				}
				// If we failed to expand, broadcast an error
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME");
				// A null current playlist gives ERROR_SAVING and an error broadcast.
				savePlaylist(Audio572896_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Return an intent that asks the playlist manager to load a playlist.
	 * @param context  calling application's context
	 * @param filename  name of playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.LOAD", null,
			context, Audio572896_PlaylistManager.class);
		i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", filename);
		// Load regardless of the saved playlist's age
		i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			i.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Action and broadcast names start with this prefix; extra keys use one without the
	 * Audio572896 part.
	 */
	public static String getActionPrefix() {
		return "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.";
	}

}
