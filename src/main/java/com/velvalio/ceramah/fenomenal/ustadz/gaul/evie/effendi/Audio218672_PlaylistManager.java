/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, reports each outcome as a local broadcast, and tracks progress as a PlaylistStatus held
 * both in a field and in a private SharedPreferences entry that other components read through the
 * static readStatus helpers. A load reads a file through Playlist.PlaylistLoader, accepts it only
 * if it is fresh enough, and stores it in the static loadedPlaylist. Expand and save then work on
 * that stored playlist, so a load (or setLoadedPlaylist) must come first. Cancellation arrives on
 * the main thread in onStartCommand and reaches the worker through the volatile cancelled flag,
 * the loader's state and the builder.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles a variety of tasks for the Playlist including loading, expanding, saving,
 * and cancelling any of these tasks. Cancellation may be done by calling stopService, but
 * cancelling an expand or load should be done by sending an intent handled here. Actions may
 * be performed by starting a new service with the intent. When done performing a task, the
 * PlaylistManager broadcasts an intent, depending on the outcome, see below:
 * <p/>
 * BROADCAST_PLAYLIST_LOADED
 * The intent for this broadcast will include the extras: EXTRA_FILENAME and EXTRA_PLAYLIST_ID
 * <p/>
 * BROADCAST_PLAYLIST_EXPANDED
 * The intent for this broadcast will not include the filename, only the extra EXTRA_PLAYLIST_ID
 * <p/>
 * BROADCAST_PLAYLIST_SAVED
 * The intent for this broadcast will include the extra: EXTRA_FILENAME
 * <p/>
 * BROADCAST_PLAYLIST_NOT_LOADED
 * The intent for this broadcast will include extras: EXTRA_FILENAME and EXTRA_STATUS_INTENT
 * <p/>
 * BROADCAST_ERROR
 * The intent for this broadcast may include the extras EXTRA_FILENAME and EXTRA_PLAYLIST_ID
 * The intent for this broadcast will include the extra: EXTRA_STATUS_INTENT
 */
public class Audio218672_PlaylistManager extends IntentService {

    // extras
    private static final String EXTRA_PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager";
    /**
     * Extra keys use EXTRA_PREFIX, which lacks the Audio218672 segment of the action prefix, so
     * getPrefix does not form them.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * The four resource ids must name string-array resources, because ACTION_EXPAND passes each
     * one to getStringArray. An absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Milliseconds. An absent extra gives one day, and buildLoadIntent passes 0 so its loads
     * accept a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    // for reading from SharedPreferences
    private static final String STATUS_KEY = "STATUS";
    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts, so it reports whatever status was
     * set last.
     */
    private static final String EXTRA_STATUS_INTENT = EXTRA_PREFIX + ".extra.STATUS";

    // inbound actions
    private static final String ACTION_PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218672.PlaylistManager";
    /**
     * Handled by onHandleIntent, except CANCEL, which takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // outbound broadcasts
    private static final String BROADCAST_PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio218672.PlaylistManager";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that registered with
     * that manager get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";

    /**
     * Static, so it outlives each service instance between jobs. EXPAND and SAVE read it, and LOAD
     * and EXPAND replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread. broadcastError copies it, so it must be set
     * before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save. onStartCommand and onDestroy cancel a running read
     * through it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by EXPAND. A cancel request stops a running expand by calling its cancel().
     */
    private volatile Playlist.Builder builder;
    /**
     * Set by a CANCEL intent. LOAD checks it after reading, and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, and every broadcast from this class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio218672_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio218672_PlaylistManager");
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE jobs will use.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, the loader holds the playlist being written, so it is left alone and the write
     * can finish. Otherwise a pending or running read is marked CANCELLED. A builder that is still
     * running or pending is cancelled in both cases.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts at once on the job the
     * worker is running. The intent still goes to super and later reaches onHandleIntent, where
     * CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service triggers onDestroy, which quits the IntentService queue, so
                // intents still waiting behind the current job are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean okay = true;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so readStatus callers see that the job has
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio218672_PlaylistManager.EXTRA_FILENAME);
                // A value of zero or less means any age is accepted.
                long maxAgeMillis = intent.getLongExtra(Audio218672_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // With a null or empty filename, ERROR_LOADING is broadcast, okay becomes false,
                // and the null playlist makes the handler return at the check below.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    okay = false;
                }
                Playlist playlist = null;

                if (okay) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is tested before the null result, so a cancelled read is
                    // reported as a CANCELLED_LOADING error rather than as NOT_LOADED.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Here loadPlaylist has left status at NOT_FOUND, STALE or ERROR_LOADING. That
                    // status goes out in EXTRA_STATUS_INTENT so receivers can tell why the load
                    // failed.
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS_INTENT, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                if (playlist == null) {
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast is sent, so a receiver that
                    // calls getLoadedPlaylist sees it.
                    setLoadedPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no stored playlist, EXPAND fails with ERROR_EXPANDING and broadcasts no id.
                Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(Audio218672_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename forces this to false. A null filename with the flag set
                // still reaches savePlaylist, which then broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Audio218672_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;

                // The flag is checked only here, before building. A cancel that arrives during the
                // build reaches the builder instead and is caught after the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the loaded playlist's id and folder. Create mode,
                        // shuffle and repeat modes and class name are copied from it below.
                        builder = new Playlist.Builder(playlist.id, playlist.folder);
                        if (builder != null) {
                            // The four arrays are handed to addTracks together.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.createMode = playlist.createMode;
                            builder.shuffleMode = playlist.shuffleMode;
                            builder.repeatMode = playlist.repeatMode;
                            builder.className = playlist.className;
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }
                // A cancelled builder wins over its result: even a non-null newPlaylist is dropped
                // and reported as CANCELLED_EXPANDING.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast is sent and before loadedPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(newPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently stored. A null one ends in ERROR_SAVING
                // inside savePlaylist.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // not much I can do here, take a look at onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough. Every other
     * path returns null with status set to the reason, except a cancelled read, which leaves
     * status at LOADING for the caller's cancellation check. The loader is kept in playlistFile so
     * the main thread can cancel the running read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the read, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000 ms. That is
                // fresh for any maxAgeMillis of 6,000 or more.
                long age = now - playlistFile.timestamp;

                // A negative age, such as now 10,000 with timestamp 12,000, counts as stale unless
                // maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before the caller stores it or
                    // broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Caught before the general IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader built from the playlist, then sets SAVED and broadcasts on
     * success, or sets ERROR_SAVING and broadcasts an error carrying the filename. Because status
     * stays SAVING while the loader is in playlistFile, onDestroy does not cancel the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step. Each call writes SharedPreferences on the
     * calling thread, which is the worker for every job.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is persisted before the job goes
                // on.
                editor.commit();
            }
        }
    }

    /**
     * Reads the same preferences file that putStatus writes, so any component can check the
     * service's last status. With no stored entry it returns UNKNOWN, and a stored value may be
     * left over from a job that has already ended.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 makes the load accept a file of any age, so the result is never STALE.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio218672_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * status must already hold the failure reason, since it is copied into the broadcast. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS_INTENT, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Equals BROADCAST_PREFIX plus a dot, so it prefixes every action and broadcast name here but
     * not the extra keys.
     */
    public static String getPrefix() {
        return ACTION_PREFIX + ".";
    }


}
