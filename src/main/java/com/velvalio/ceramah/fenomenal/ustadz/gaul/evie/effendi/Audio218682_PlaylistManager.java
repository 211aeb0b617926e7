/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll the status through the
 * static getters without binding. The static currentPlaylist is where a playlist goes after a load
 * or expand, and it is what expand and save work on. An expand therefore needs a current playlist
 * set beforehand, or it ends in ERROR_EXPANDING. A cancel is caught in onStartCommand on the main
 * thread and sets flags that the worker thread checks.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Playlist.Builder;
import com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Playlist.PlaylistLoader;
import com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218682_PlaylistManager
extends IntentService
{
	//  EXTRA KEYS
	public final static String	EXTRA_FILENAME				= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME";
	public final static String	EXTRA_MAX_AGE_MILLISECS		= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String	EXTRA_FILES_RES_ID			= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILES_RES_ID";
	public final static String	EXTRA_TITLES_RES_ID			= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TITLES_RES_ID";
	public final static String	EXTRA_DESCRIPTIONS_RES_ID	= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String	EXTRA_TRACK_TYPES_RES_ID	= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String	EXTRA_PLAYLIST_ID			= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.PLAYLIST_ID";
	public final static String	EXTRA_SAVE_AFTER_EXPANDING	= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String	EXTRA_STATUS				= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS";

	public final static String	ACTION_LOAD					= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.action.LOAD";
	public final static String	ACTION_SAVE					= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.action.SAVE";
	public final static String	ACTION_EXPAND				= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.action.EXPAND";
	public final static String	ACTION_CANCEL				= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.action.CANCEL";

	public final static String	BCAST_PLAYLIST_LOADED		= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String	BCAST_PLAYLIST_NOT_LOADED	= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String	BCAST_PLAYLIST_EXPANDED		= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String	BCAST_PLAYLIST_SAVED		= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String	BCAST_ERROR					= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager.broadcast.ERROR";

	public final static String	MANAGER_NAME		= "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218682.PlaylistManager";
	public final static String	STATUS_KEY	= "STATUS";

	/**
	 * The returned prefix matches the ACTION_ and BCAST_ constants, but not the EXTRA_ keys, which
	 * lack the Audio218682 segment.
	 */
	public static String getActionPrefix()
	{
		return MANAGER_NAME+".";
	}

	/**
	 * Volatile because onStartCommand and onDestroy write this state on the main thread while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile boolean				cancelled;
	private volatile PlaylistStatus			status			= PlaylistStatus.UNKNOWN;

	/**
	 * Holds the reader during a load but also the writer during a save, so status decides whether
	 * cancelling it is allowed.
	 */
	private	volatile PlaylistLoader			loadTask;
	private volatile Builder				expandTask;

	/**
	 * Static so it outlives each short-lived service instance; a successful load or expand
	 * broadcast replaces it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager	broadcastManager;


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio218682_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio218682_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, because loadTask then holds the writer and
		// cancelling it could leave the file half written.
		if (status != PlaylistStatus.SAVING && loadTask != null &&
			(loadTask.isPending() || loadTask.isRunning()))
			loadTask.state = LoadState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onHandleIntent runs queued intents one by one, so a
		// cancel would otherwise wait behind the load it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loadTask != null)
				loadTask.state = LoadState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}

		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Missing extra means one day; createLoadIntent sends 0, which turns the staleness
			// check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancellation discards even a successfully read playlist and reports
				// CANCELLED_LOADING instead.
				if (!cancelled && (loadTask == null || !loadTask.isCancelled()) &&
					(expandTask == null || !expandTask.isCancelled()))
				{
					// A null playlist here carries its reason in status, such as STALE, NOT_FOUND
					// or ERROR_LOADING, into the not-loaded broadcast.
					if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}

		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = getCurrentPlaylist();
			String id = null;
			if (current != null)
			{
				id = current.id;
				// The resource ids default to 0, so callers must supply all four for the
				// getStringArray calls below to find arrays.
				int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist;
				Resources res;
				if (!cancelled)
				{
					// The new builder is stored in the field before use so that a cancel or
					// onDestroy can reach it while it runs.
					if ((current != null) && ((res = getResources()) != null) &&
						((this.expandTask = new Builder(current.id, current.folder)) != null))
					{
						String[] files = res.getStringArray(resIdFiles);
						String[] titles = res.getStringArray(resIdTitles);
						String[] descriptions = res.getStringArray(resIdDescriptions);
						String[] trackTypes = res.getStringArray(resIdTrackTypes);
						Builder expander = this.expandTask;
						// The modes and class name are copied so that the expanded playlist keeps
						// the settings of the one it replaces.
						expander.createMode = current.createMode;
						expander.shuffleMode = current.shuffleMode;
						expander.repeatMode = current.repeatMode;
						expander.className = current.className;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else
						playlist = null;
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				// A cancel can arrive while build runs, so the builder's state is checked again
				// after it returns.
				if (this.expandTask == null || !this.expandTask.isCancelled())
				{
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then listeners, and only after that is the
						// optional save run, so SAVED always follows EXPANDED.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}

		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current; a null playlist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}

		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		this.loadTask = new PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				// The time is taken before reading, so a slow read does not add to the age.
				long now = System.currentTimeMillis();
				this.loadTask.read(this, filename);
				if (loadTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loadTask.isCancelled() && !loadTask.hasFailed())
				{
					// With maxAge 86,400,000 (one day) and a timestamp 25 hours old, age is
					// 90,000,000, which is over the limit, so STALE is set and null returned. A
					// timestamp in the future gives a negative age and is also stale.
					long age = now - this.loadTask.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces loadTask, which is why onDestroy skips cancelling while status
			// is SAVING.
			this.loadTask = new PlaylistLoader(playlist);
			if (loadTask != null)
			{
				try
				{
					this.loadTask.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return skips the error tail, which is reached only on null or empty
					// input or an IOException.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcast extras, and the stored copy serves getStatus for other
	 * components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				MANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if the stored text no longer names an
	 * enum constant, so renaming a constant breaks reading older stored values.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus	status		= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				MANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	/**
	 * Max age 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio218682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so receivers can read it through
			// getCurrentPlaylist at once.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status tells the receiver why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in broadcastPlaylistLoaded, the playlist becomes current before any receiver
			// runs.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at send time shows which operation failed, or whether it was cancelled, since
		// this one action covers all errors.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
