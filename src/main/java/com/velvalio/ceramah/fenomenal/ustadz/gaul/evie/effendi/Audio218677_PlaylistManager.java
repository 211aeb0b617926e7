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
 * IntentService queues intents and runs onHandleIntent for one at a time on a worker thread.
 * CANCEL is acted on in onStartCommand on the main thread, so these fields are volatile.
 */
public class Audio218677_PlaylistManager extends IntentService
{
	// A static Playlist variable in order to share the playlist
	// with other classes more easily.
	private static Playlist currentPlaylist;
	
	// Playlist file variable to hold the playlist file while loading
	// in order to allow cancellation.
	private volatile Playlist.PlaylistLoader playlistFile;
	
	// The playlist builder, kept so that expansion can be cancelled.
	private volatile Playlist.Builder builder;
	
	// A flag set when a cancellation request is received.
	private volatile boolean cancelled;
	
	// Class variable to hold the playlist manager's status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// A local broadcast manager to use to send broadcast intents.
	private LocalBroadcastManager localBroadcastManager;
	
	
	
	public Audio218677_PlaylistManager() {
		super("Audio218677_PlaylistManager");
	}
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Store the playlist in the static variable.
		// This method is here to allow it to be set outside this 
		// class.
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		// Return the playlist stored in the static variable.
		return currentPlaylist;
	}
	
	
	
	@Override
	public void onCreate()
	{
		// Create the local broadcast manager.
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// Cancel any resource-intensive work that is 
		// currently taking place.
		
		// Set the state of the playlistFile to Cancelled,
		// as long as the playlist is not being saved.
		if (status != PlaylistStatus.SAVING &&
		    playlistFile != null &&
		    (playlistFile.isPending() ||
		     playlistFile.isRunning())
		) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel the playlist builder.
		if (builder != null &&
		    (builder.isPending() || builder.isRunning())
		) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// If a cancellation request is received, work to cancel the
		// loading or expansion of the playlist in progress.
		if (intent != null) {
			final String action = intent.getAction();
			// This runs at once, not behind the queued work it cancels. The intent still reaches
			// onHandleIntent via super, which ignores it.
			if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.CANCEL".equals(action)) {
				// Set the cancelled flag but don't set the status.
				cancelled = true;
				
				// Set the state of the playlistFile to Cancelled.
				if (playlistFile != null) 
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				// Cancel the playlist builder.
				if (builder != null)
					builder.cancel();
				
				// Stop service if it has not already been stopped.
				stopSelf();
			}			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.LOAD".equals(action)) {
				// Set the status to LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the parameters to the load operation from the intent's extras bundle.
				final String filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME");
				// createLoadIntent passes 0, which turns the check off.
				final long maxAgeMillisecs = 
					intent.getLongExtra(
							"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							DateUtils.DAY_IN_MILLIS
					);
				
				// Make sure that a filename was passed, and try to load the playlist.
				Playlist loadedPlaylist = null;
				// A null or empty filename ends in ERROR_LOADING without trying to read.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// If the load operation was cancelled, report it
				// with the status CANCELLED_LOADING.
				if (cancelled || 
				    (playlistFile != null && playlistFile.isCancelled()) ||
				    (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				} else {
					if (loadedPlaylist != null) {
						// If a playlist was loaded, make it the current
						// playlist and broadcast its ID.
						
						if (loadedPlaylist != null) {
							// Send a broadcast to let the interested receivers know
							// the loaded playlist's ID.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a load that was not cancelled
							// and returned a playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
								filename);
							broadcastIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.PLAYLIST_ID",
								loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}						
					} else {
						// If the playlist was not loaded, 
						// post a NOT_LOADED broadcast.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason set in loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS",
							status.name());
						broadcastIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
							filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}				
			} else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.EXPAND".equals(action)) {
				// Set the status to EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the parameters from the intent's extras bundle.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistID = playlist.id;
					// All four IDs must be passed. 0 is never a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResID = 
						intent.getIntExtra(
								"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILES_RES_ID",
								0);
					final int titlesResID =
						intent.getIntExtra(
								"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TITLES_RES_ID", 
								0);
					final int descriptionsResID =
						intent.getIntExtra(
								"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
								0);
					final int trackTypesResID =
						intent.getIntExtra(
								"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
								0);
					final String filename = 
						intent.getStringExtra(
								"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME");
					// A missing filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(
								"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					
					// Start the expansion unless it was cancelled
					// before being started.
					if (cancelled) {
						// Don't expand it; report the cancellation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Create a builder for the expanded playlist.
							builder = new Playlist.Builder(playlist.id, playlist.folder);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// Copy the details of the playlist into the builder.
								builder.createMode = playlist.createMode;
								builder.shuffleMode = playlist.shuffleMode;
								builder.repeatMode = playlist.repeatMode;
								builder.className = playlist.className;
								
								expandedPlaylist = builder.addTracks(
									files, 
									titles, 
									descriptions,
									trackTypes
								).build();
							}
						}
					}
					
					if (builder != null && builder.isCancelled()) { 
						// Playlist expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
						return;
					} else {
						if (expandedPlaylist != null) {
							// Set the status
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							// Runs only after the EXPANDED broadcast, so the save has its own
							// SAVED or ERROR broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistID);
							
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
			} else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.SAVE".equals(action)) {
				// Set the status to SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Get the parameters to the save operation from the intent's extras bundle.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, filename);
			} else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	
	/**
	 * Returns null when the read is cancelled, has an error, is stale, or the file is missing or
	 * unreadable. The status is set for the missing, unreadable and stale cases.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Taken before reading, so time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.read(
					Audio218677_PlaylistManager.this,
					filename);
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || 
				    playlistFile.hasFailed())
					playlist = null;
				else {
					if (maxAgeMillisecs > 0) {
						long age = now - playlistFile.timestamp;
						// A timestamp in the future counts as stale too. Example: maxAge 86400000
						// and a file written 25 hours ago gives an age of 90000000, which is
						// STALE.
						if (age < 0 ||
						    age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					
					playlist = playlistFile.toPlaylist(
						Audio218677_PlaylistManager.this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update the status.
			setStatus(PlaylistStatus.SAVING);
			
			// Save it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.write(
					Audio218677_PlaylistManager.this, 
					filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Send broadcast.
				sendSavedBroadcast(filename);
				
				return;
			} catch (IOException e) {
				// Print the stack trace.
				e.printStackTrace();
			}
		}
		// If we reached here, it was not possible to save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	
	/**
	 * Every change is persisted, because the static queries read SharedPreferences rather than
	 * this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = 
			getSharedPreferences(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager",
					MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						key, 
						newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN if no status was ever saved. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(
					"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager",
					MODE_PRIVATE);
		if (prefs != null &&
		    prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					prefs.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || 
		       status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING;
	}
	
	
	static Intent createLoadIntent(Context context, String filename) {
		// Create a service intent
	    Intent i = 
	        new Intent(
	            "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.action.LOAD",
	            null,
	            context, 
	            Audio218677_PlaylistManager.class
	    );
		i.putExtra(
			"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
			filename);
		
		// A maximum age of zero disables the staleness check.
		i.putExtra(
		    "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    0L);
			
		return i;
	}


	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
			filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	

	/**
	 * STATUS is taken from the current status, so setStatus must be called before this. FILENAME
	 * and PLAYLIST_ID are added only when non-null.
	 */
	private void sendErrorBroadcast(
			String filename,
			String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null)
			broadcastIntent.putExtra(
				"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
				filename);
		if (playlistID != null)
			broadcastIntent.putExtra(
				"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.PLAYLIST_ID", 
				playlistID);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	// Prefix of the action and broadcast names used by this service.
	public static String getPrefix() {
		// Action and broadcast names share this prefix. Extra keys use a different prefix without
		// "Audio218677.", so they cannot be built from it.
		return "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218677.PlaylistManager.";
	}
}
