/*
 * Shows an audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with a second bound AudioCacheService that tracks downloaded copies of remote tracks. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio572899_PlaylistManager, which hands it over through a static field and reports
 * back with local broadcasts caught by PlaylistManagerReceiver. Player state reaches the screen
 * through AudioServiceReceiver broadcasts and a one-second progress poll, and serviceHoldsPlaylist
 * decides whether the service's state belongs to this playlist at all. onStart binds both services
 * and registers the receivers, and onStop saves the playlist, cancels the cache refresh task,
 * unbinds and unregisters. Context menu actions set tracks as system sounds after a permission
 * chain, manage downloads, and open a track info dialog that asynchronous loaders fill.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Audio Player Activity
 */
public class Audio572899 extends AndromoActivity
  implements View.OnClickListener, 
             AudioListAdapter.ItemClickListener, 
             AudioListAdapter.ItemContextListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than from code, so
        // changing the parent chain means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio572899_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() 
    { 
        return false; 
    }
    
    @Override
    protected boolean isToolbarEnabled() 
    { 
        return true; 
    }
    
    @Override
    protected void setContentView()
    {
        // The audio_main layout must hold the ids this class looks up: the music_controls stub,
        // recycler, seekbar, the play, pause, prev, next and mode buttons, and the three labels.
        // recycler is dereferenced without a null check in several places.
        setContentView(R.layout.audio_main);
    }

// attributes ---------------------------------------------------------------------------------------------------------

    /** Playlist */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports so for the track resource arrays. It picks the
     * manager path (load, expand, save to file) over a playlist built directly from resources, and
     * onRestart and onStop act only when it is set; it survives rotation through the instance
     * state.
     */
    private boolean playlistExpandable;
    
    /** Sounds */
    private boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled, these flags decide which context menu entries appear and whether their
     * handlers act; the ringtone entry also needs isPhone to be true.
     */
    private boolean notificationEnabled = true;
    /**
     * Gates the alarm sound entry and its handler in the same way as the notification flag above.
     */
    private boolean alarmEnabled = true;
    /**
     * Gates the per-track share entry in the context menu; the toolbar share item has its own flag
     * below.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    
    /** When starting the activity, automatically play the first track */
    private boolean autoPlayPending;

    /** Track requested by the starting intent */
    private int autoPlayTrack = -1;

    /** List of songs */
    protected RecyclerView recyclerView;
    /**
     * Shared with restoreListPosition and savePlaylistState, which read and write the first
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the menu has no refresh action;
     * updateRefreshAction checks it and falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found. It is saved in the instance
     * state so a rotation keeps the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu should keep its refresh item; onCreate sets it for expandable playlists and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    /** Getting info about current track */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is stored as a Parcelable in the instance state,
     * and onPrepareDialog for the waiting dialog reads it to start the matching loader.
     */
    AudioItem pendingItem;
    /**
     * The loader currently fetching track info; onDestroy and the waiting dialog's cancel listener
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewUrl compares live stream urls against this value, and a match makes the waiting dialog
     * skip the shoutcast request and show empty info. It is declared volatile, so a write from any
     * thread is seen by later reads on others.
     */
    volatile String lastFailedUrl;
    
    // dialog is rebuilt on orientation change, so keep track of what info is shown
    String trackInfoTitle;
    /**
     * These fields are the dialog's content; onPrepareDialog copies them into the views, and an
     * empty or null field hides that section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description, restored into the ScrollView by a posted runnable
     * in onPrepareDialog; showTrackInfo sets it to 0 for a fresh result.
     */
    int trackInfoScrollY;
    
    /**
     * Resolved once in onCreate through ActivityLabels; -1 means not yet resolved. Share actions
     * pass it to getSourceName for the fallback text when no track text is available.
     */
    int appLabelRes = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and back to false in each onPause.
     */
    private boolean retainingConfigFlag; // keep track of whether config is retained

    /** Asynchronous task that refreshes the cache states of the tracks */
    private MetadataRefreshTask backgroundTask;

    /** Used to manage permission requests */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /** Playback mode */
    private StreamType playbackMode = StreamType.STREAM;
    
    private static boolean sFirstLaunch = true;
    
    /** Last toast shown */
    private Toast toast = null;

    /** UI colors */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The last background color from onToolbarSwatchReady, painted onto the music control bar.
     */
    private int toolbarSwatchColor;

    /** Tracks state of BlinkTimer */
    private boolean blinkState = false;
    
    /**
     * Created when the activity object is built, on the main thread, so runnables posted to it
     * from loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

// receivers and connections ------------------------------------------------------------------------------------------

    private LocalBroadcastManager localBroadcastManager;
    /**
     * A non-null receiver field means it is registered: onStart creates and registers each one
     * only when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * This receiver handles the manager's results. LOADED adopts the file's list. NOT_LOADED
     * starts an expansion. EXPANDED adopts the expanded list and ends refresh progress. ERROR
     * reports a PlaylistStatus by name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service keeps using this playlist if it has none or the same one
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the loaded playlist replaces the field. loadRepeatMode
                // and loadPlaylistMode answer from preferences whenever they can, so the user's
                // saved modes override whatever modes the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager passes the playlist through this static getter rather than in the
                // intent; null means nothing to adopt and the broadcast changes nothing.
                Playlist newPlaylist = Audio572899_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // save new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    
                    // fix current track
                    syncServicePlaylist(playlist);
                    // updatePlaylistAdapter also plays a pending auto-play track if the service is
                    // connected and idle.
                    updatePlaylistAdapter();
                    updateModeIcons();

                    // Writes the adopted playlist back to file with the modes just applied, so the
                    // file matches preferences on the next load.
                    savePlaylistToFile();

                    // tell the service to use the new playlist
                    if (serviceUsesPlaylist)
                    {
                        // audioService is non-null here, because serviceUsesPlaylist can only be
                        // true when it is.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    
                    // update seekbar and player buttons
                    updateSeekBar();
                    // A paused service on this playlist gets its blinking time label back after
                    // the playlist swap.
                    if (audioService != null && serviceHoldsPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // playlist was not loaded, tell the playlist manager to expand and save the new playlist
                expandPlaylist();
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // the service keeps using this playlist if it has none or the same one
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Same adoption as for LOADED, but without saving here, since expandPlaylist asks
                // the manager to save after expanding, and without refreshing the seekbar.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio572899_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // save new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // fix current track
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();

                    // tell the service to use the new playlist
                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // hide the refresh action
                hideRefreshAction();
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as the enum constant's name in a string extra; a missing
                // extra skips the switch entirely.
                String statusName = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException if the extra is not exactly the name
                    // of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING changes the screen: it ends the refresh progress that
                    // expandPlaylist started. Saving and loading errors leave the screen as it is.
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                            
                        case ERROR_LOADING:
                            break;
                            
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // ignore broadcasts for other playlists
            if (!serviceHoldsPlaylist())
            {
                return;
            }
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra must be exactly the name of a PlayerState constant, because valueOf
                // throws for any other value, null included.
                String stateName = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.STATE");
                intent.getIntExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // A new track is being prepared: the title shows the service's now playing
                    // text, the pause button replaces play, blinking stops and position and time
                    // restart at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop the title is blanked unless it already shows the no track text.
                    // Example: an error message in the title is cleared, but the no track message
                    // stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar reads the duration and position again and restarts the
                    // once-a-second progress poll while the service plays.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused: play is shown again and the current time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn so each one can show the new player state; recyclerView was set
                // in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same unit as the seekbar maximum that updateSeekBar
                    // takes from getDuration, and TimeFormat formats it for the label.
                    int position = intent.getIntExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.NOW_PLAYING_TEXT");
                // Example: an empty or missing text shows the no track message; a real text while
                // the service is stopped and the title is not already the no track message shows a
                // blank title instead.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

// service connections ------------------------------------------------------------------------------------------------

    /** Not bound to service yet */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding a second
     * time while the connection is still pending, and it makes onStop unbind even if the
     * connection never arrived.
     */
    private boolean serviceBindRequested = false;

    /** All music playback is controlled by the audio service */
    private AudioService audioService;
    /**
     * Adopts or hands over the playlist on connect, consumes pending auto-play, and brings the
     * controls in line with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // cache service instance so we don't have to use weak reference for every call
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            
            // force GUI update
            updateSeekBar();
            
            // resume blinking if paused
            if (audioService != null && serviceHoldsPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            { 
                startBlink();
            }

            // check if playlist changed
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist counts as none, so the service takes this
                // screen's playlist and does not start playing on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // service has no playlist, give service current playlist and start fresh
                    audioService.setPlaylist(playlist); 
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else
                {
                    // playlist stays the activity's own object when the service is on another
                    // playlist. serviceHoldsPlaylist then stays false and service broadcasts
                    // are ignored.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // same playlist, use the service's copy
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // set current track, only while the service is idle as in updatePlaylistAdapter
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track request wins over plain auto-play. Both flags are cleared even
                // when the service is busy, so the request is not replayed on a later connect.
                if (autoPlayTrack >= 0)
                {
                    // advance to the requested track
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // update shuffle and repeat mode icons
            updateModeIcons();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // Only the flag is cleared: audioService keeps its reference and serviceBindRequested
            // stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };
    
    // Cache service ------------------------------------------------------------------------------------------------------

    /** Not bound to service yet */
    private boolean cacheServiceBound;
    /**
     * Read by MetadataRefreshTask on its worker thread and by the context menu to show download
     * entries.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener pendingCacheJob;
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // cache service instance so we don't have to use weak reference for every call
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // tell service which cache files to use
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio572899_cache.dat");
            // A new task is created on every connect; activity must be set before execute because
            // doInBackground reads all its state through that field.
            backgroundTask = new MetadataRefreshTask();
            backgroundTask.activity = Audio572899.this;
            backgroundTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // audioCacheService itself is not cleared here, only the bound flag and the pending
            // job.
            cacheServiceBound = false;
            pendingCacheJob = null;
        }
    };

// lifecycle ----------------------------------------------------------------------------------------------------------
    
    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // always call super
        super.onCreate(savedInstanceState);
        
        // get LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set title
        setToolbarTitle(R.string.Audio572899_activity_title);

        // get buttons
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it.
            // onToolbarSwatchReady finds the bar by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // without looking them up again.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // prev, next and the two mode indicators all route to onClick, which tells them apart by
        // view id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        //RecyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Guarded by -1, so the label resource is resolved at most once per instance.
        if (appLabelRes == -1)
        {
            appLabelRes = ActivityLabels.getLabelRes(this);
        }

        // restore state
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            // restore flags
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending becomes true if the info dialog was open or a fetch was in
            // progress, and then onCreate loads the playlist with no age allowance.
            trackInfoPending = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // track info was being fetched
                trackInfoPending = true;
            }

            // track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // last message in status bar
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) // restore the message in the status indicator
            {
                setTrackTitle(statusText);
            }

            // restore refresh button state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto play only when the activity is newly created and not started from the notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // autoPlayTrack is read from the intent on every create, rotations included, while
            // autoPlayPending also depends on savedInstanceState and the notification flag.
            // Example: a launcher start gives pending true, a notification start or a rotation
            // gives false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A load or expansion from an earlier instance is still running; its broadcast will
        // deliver the playlist to PlaylistManagerReceiver, registered in onStart.
        if (Audio572899_PlaylistManager.isLoadingOrExpanding(this))
        {
            // don't load now, because it would interfere with ongoing load
            if (savedInstanceState == null)
            {
                // Only a fresh create computes the flags here; a restore already read them from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio572899_track_types, R.array.Audio572899_track_files);
            }
            // Shows the refresh progress, or records the request for onCreateOptionsMenu if the
            // menu does not exist yet.
            if (Audio572899_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio572899_track_types, R.array.Audio572899_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // saved playlist may be up to a day old
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                
                // reload immediately if track info is being restored
                if (showingTrackInfo || trackInfoPending)
                {
                    // Zero asks the manager for the strictest limit.
                    maxAgeMillis = 0L;
                }

                // try to load an existing playlist first
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // no refresh action, use static playlist right away
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id is given in expandPlaylist, so a built and an expanded playlist for
                // this screen carry one id.
                builder.id = "Audio572899/playlist_5";

                // build playlist from xml
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio572899_track_files, R.array.Audio572899_track_titles, 
                       R.array.Audio572899_track_descriptions, R.array.Audio572899_track_types);
                trackBuilder.createMode = Playlist.CreateMode.AUTOMATIC;

                // get playlist modes from shared preferences
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();

                // store this class name in playlist to make sure we have a matching playlist
                trackBuilder.className = getClass().getName();

                // build playlist
                playlist = trackBuilder.build();

                // set adapter, since we have the playlist now
                updatePlaylistAdapter();
            }
        }
        
        // need to set stream sound to MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // ad
        ContentAds.loadAd(this, findViewById(R.id.contentAdLayout));
        
        // get display
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // set initial toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * The parameter shadows the field: -1 means derive the primary color from the toolbar theme's
     * text color, any other value is used as is. The secondary color is derived from the theme and
     * the primary color, or equals the primary when the theme does not resolve. Primary colors the
     * main buttons and labels; secondary colors the mode indicators.
     */
    private void applyToolbarColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            // get primary color from the toolbar theme if none was provided
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            // use provided color for primary color
            this.primaryColor = primaryColor;
        }
        
        // Default for the case where the toolbar theme cannot be resolved just below.
        this.secondaryColor = this.primaryColor;

        // derive secondary color from the toolbar theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // Example: onToolbarSwatchReady passes a foreground color, which becomes primary, and
            // the theme then derives secondary from it.
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        
        // apply primary color to primary control buttons
        ImageView view = findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // apply primary color to top labels
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        // apply primary color to prev and next buttons
        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // apply secondary color to mode indicators
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // apply primary color to end label
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A background of -1 means no swatch: the bar keeps its background and only the icon and label
     * colors are recomputed from fg, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg)
    {
        // save swatch and apply to control bar
        if (bg != -1)
        {
            toolbarSwatchColor = bg;
            // The cast relies on the music_controls layout root being a LinearLayout that keeps
            // this id. onCreate passes View.NO_ID to setInflatedId for that reason.
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(toolbarSwatchColor);
            }
        }
        
        // apply new colors to icons and labels
        applyToolbarColors(fg);
    }    

    /**
     * Yields "audio_event", built from the activity type in lower case.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        // always call super
        super.onStart();

        // Read on every start, so a stream type changed in settings applies when the user returns.
        playbackMode = PodcastPreferences.getStreamType(this);

        // Both services are bound together in this one branch, which is why onStop unbinds the
        // cache service when serviceBindRequested is set even before it has connected.
        if (!serviceBound && !serviceBindRequested)
        {
            // bind to service if not bound yet
            serviceBindRequested = true;
            // The audio service is bound with a START action intent carrying player type 0, the
            // same type that playback intents from this screen send.
            Intent bindIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // create receivers and filters
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // init seekbar and buttons - views may have been released in onStop
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        // always call super
        super.onRestart();
        
        // reload the playlist if it is expandable
        if (playlistExpandable)
        {
            ContentAds.refresh();
            // Example: status EXPANDED expands again and stops there; SAVED reloads the file with
            // a one day age limit; any other status keeps the playlist in memory.
            PlaylistStatus status = Audio572899_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // One day, the same limit as in onCreate. Keep the two in step.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        // always call super
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // always call super
        super.onPause();

        // save current state in case the process is closed
        savePlaylistState();
        
        // clear retain config flag
        retainingConfigFlag = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // always call super first
        super.onDelayedAdLoad();
        
        // load ad
        ContentAds.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        // always call super
        super.onStop();

        // save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio572899_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // cancel background task
        if (backgroundTask != null)
        {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        
        // unbind service, also while the connection is still awaited or after the service
        // disconnected; the cache service was bound beside it in onStart
        if (cacheServiceBound || serviceBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // release pointers to views so they can be garbage collected
        titleView = null;
        seekBar = null;
        
        // Collapses the refresh action, so an expansion that finishes while stopped does not leave
        // progress showing.
        hideRefreshAction();

        // the blink timer would keep this screen alive; onServiceConnected starts it again
        blinkTimer.stop();
    }

    @Override
    public void onDestroy()
    {
        // cancel the track info request
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service was already unbound in onStop; dropping the reference lets it be collected.
        audioService = null;

        // always call super
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // set retain config flag so we know the activity is being rebuilt for a configuration change
        retainingConfigFlag = true;

        // always call super
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // always call super
        super.onSaveInstanceState(outState);

        // save dialog state
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save state
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // save scroll position of open track info dialog
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // save track info dialog fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // save refresh button status
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save last string in status indicator
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // always call super
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // deliberately does not call super
    }

// playlist operations ------------------------------------------------------------------------------------------------
    
    /**
     * Asks the playlist manager to expand the playlist in the background and save it
     */
    private void expandPlaylist()
    {
        // Built on the application context. The result comes back as PLAYLIST_EXPANDED, or as
        // ERROR with ERROR_EXPANDING, and both end the progress started at the end of this method.
        Intent expandIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.action.EXPAND", null, 
                                         getApplicationContext(), Audio572899_PlaylistManager.class);
        // The builder gets an id, modes and a class name but no tracks; the manager receives the
        // track resource ids separately in the intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio572899/playlist_5";

        // start fresh at track 0
        builder.createMode = Playlist.CreateMode.AUTOMATIC;

        // get playlist modes from shared preferences
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();

        // store this class name in playlist to make sure we have a matching playlist
        builder.className = getClass().getName();

        // set current playlist so manager can read it
        Audio572899_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // expand playlist and save to file
        expandIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572899_track_files);
        expandIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572899_track_titles);
        expandIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572899_track_descriptions);
        expandIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572899_track_types);
        expandIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", "Audio572899_playlist.json");
        expandIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshAction();
    }
    
    /**
     * New playlist was just created
     */
    private void updatePlaylistAdapter()
    {
        // no tracks without a list
        if (recyclerView == null)
        {
            return;
        }
        
        // The adapter is created once, with this activity as click and context listener; later
        // playlists only replace its data through setPlaylist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, 
                                                         R.layout.audio_list_row_audio572899));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll the list to the last saved position
        restoreListPosition();
        
        // get new playlist going
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // play the requested track if the service is idle
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service, or one paused on another playlist, starts the
                // requested track; a service paused on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // no pending track, play the first one if the service is idle
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            // Cleared whenever both are present, also after a requested track, so plain auto-play
            // cannot follow later.
            autoPlayPending = false;
        }
    }
    
    /**
     * User clicked row in list
     * 
     * @param position position in list
     */
    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
        {
            return;
        }
        
        // play track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Begins playback
     * 
     * @param position position of item to play
     */
    private void playTrack(int position)
    {
        // The playlist's current index moves first, so the list shows the selection even when the
        // service is missing and nothing plays.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        
        if (item != null && audioService != null)
        {
            // make sure service has the latest playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            
            // start playback
            Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            songIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX", position);
            this.startService(songIntent);
            
            // update seekbar and player buttons
            titleView = null;
            // If the service is not bound, this binds with the play intent and returns;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(songIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

// application preferences --------------------------------------------------------------------------------------------
    
    /** Preferences to persist playlist and repeat mode */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs()
    {
        // This named preferences file holds the repeat and shuffle modes; list position and player
        // state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Sets the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String notification)
    {
        // The new mode goes to the service, to the playlist, to the icon and to preferences, in
        // that order, and then a toast shows when a message is given.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        // update player buttons
        updateRepeatIcon(newMode);
        
        // save shared preference
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, newMode.name());
                // commit writes synchronously on this thread, so the mode is stored before the
                // method returns.
                editor.commit();
            }
        }
        
        // toast a message to let user know what happened
        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }
    
    /**
     * Sets the playlist mode
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String notification)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            // start new shuffle
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // apply new mode to service
            servicePlaylist.shuffleMode = newMode;
            
            // shuffle the service playlist unless it already has the same order as this one
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        // update player buttons
        updateShuffleIcon(newMode);
        
        // save shared preference
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        // toast a message to let user know what happened
        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }

    /**
     * Gets the repeat mode
     * 
     * @return repeat mode from preferences, playlist or service, or OFF
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // get defaults from preference, then playlist or service if there is no preference
        Playlist.RepeatMode newMode = loadRepeatMode();
        // loadRepeatMode returns null only when getPrefs() returns null, because getString
        // supplies OFF as a default. The playlist and service fallbacks below run only in that
        // case.
        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                newMode = audioService.getRepeatMode();
            }
            else
            {
                newMode = Playlist.RepeatMode.OFF;
            }
        }
        return newMode;
    }

    /**
     * Gets the playlist mode
     * 
     * @return playlist mode from preferences, playlist or service, or SEQUENTIAL
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // get defaults from preference, then playlist or service if there is no preference
        Playlist.ShuffleMode newMode = loadPlaylistMode();
        // As for the repeat mode, loadPlaylistMode returns null only when getPrefs does, since
        // getString supplies SEQUENTIAL as the default.
        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                newMode = audioService.getShuffleMode();
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newMode;
    }

    /**
     * Loads repeat mode from preferences
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // valueOf throws if the stored string is not the name of a RepeatMode constant;
            // setRepeatMode stores name(), which keeps the two in step.
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Loads playlist mode from preferences
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // Same rule as for the repeat mode: the stored string must be a ShuffleMode name,
            // which setPlaylistMode writes with name().
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    
    private void restoreListPosition() 
    {
        // Reads the activity's own preferences file, where savePlaylistState keeps listIndex; 0,
        // the top row, when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0); 
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // remember where the list was left
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION: no row is fully visible, for example an empty list or one row taller than
            // the view. Row 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // save current list position
                    editor.putInt("listIndex", listIndex);
                    
                    if (playlist != null)
                    {
                        // store playlist state in case app is shut down
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // save new state to shared preferences
                    editor.commit();
                }
            }
        }
    }
    
// options menu -------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // build items
        MenuInflater inflater = getMenuInflater();
        // The menu resource holds all items; the flags below remove those this screen does not
        // use.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // show share menu item if enabled
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Removed rather than hidden, so the item does not exist in this menu at all.
            menu.removeItem(R.id.share);
        }

        // show refresh menu item if enabled
        if (needRefreshAction)
        {
            // Kept so updateRefreshAction and hideRefreshAction can expand and collapse its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // progress may have been requested before menu was created
            if (startProgressWhenReady)
            {
                // Replays a progress request made before the menu existed, such as one from
                // onCreate during a running expansion.
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // update checked states
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu menuPlaylistMode = menuItem.getSubMenu();
            if (menuPlaylistMode != null)
            {
                // Only one radio item per group is checked: SEQUENTIAL checks shuffle_mode_off,
                // any other mode checks shuffle_mode_on.
                menuItem = menuPlaylistMode.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
                                                       R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu menuRepeatMode = menuItem.getSubMenu();
            if (menuRepeatMode != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                // ONE_TRACK and ALL_TRACKS have their own items; OFF and any other value check
                // repeat_mode_off.
                switch (mode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = menuRepeatMode.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // always call super
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // This item only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                {
                    // save current state in case activity is destroyed before next startup
                    savePlaylistState();

                    // get new playlist
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            
            // The share text comes from the first source that yields one: the service's now
            // playing text plus the uri of a remote track, then the description of the selected
            // track, then a message naming the app.
            case R.id.share:
                { 
                    String shareMessage = "";
                    
                    // use the now playing text if a track is loaded
                    if (audioService != null && audioService.isPrepared())
                    {
                        // The no track placeholder is not shared as if it were a track name.
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && 
                            !nowPlaying.equals(getString(R.string.no_track)))
                        {
                            shareMessage = getString(R.string.listening_to, nowPlaying);
                        }
                        
                        // append the track location if it may be shared
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Only remote tracks add their uri, so local assets are never named by
                        // location.
                        if (currentItem != null && currentItem.isRemote())
                        {
                            if (shareMessage.length() > 0)
                            {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // a track is selected but not loaded
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = buildTrackDescription(currentItem);
                    }
                    
                    // Example: a prepared local track without now playing text leaves the message
                    // empty, and the share text names the app through appLabelRes instead.
                    String shareText = shareMessage.length() == 0 ? getString(R.string.listening_to, ActivityLabels.getSourceName(this, appLabelRes)) : shareMessage;
                
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                }
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                                                   audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
                
            // handled stays false for the two shuffle items, so super.onOptionsItemSelected still
            // runs after the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            // Repeat choices act only once a playlist exists; otherwise the item falls through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) 
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) 
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) 
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

// list context menus -------------------------------------------------------------------------------------------------

    private static final int TRACK_CONTEXT_SET_RINGTONE = 1;
    private static final int TRACK_CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int TRACK_CONTEXT_SET_ALARM_SOUND = 3;
    private static final int TRACK_CONTEXT_SHARE = 4;
    private static final int TRACK_CONTEXT_INFO = 6;
    private static final int TRACK_CONTEXT_PLAY_AND_CACHE = 11;
    private static final int TRACK_CONTEXT_CACHE = 12;
    private static final int TRACK_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_CONTEXT_PLAY = 14;
    private static final int TRACK_CONTEXT_PLAY_NOW = 15;
    private static final int TRACK_CONTEXT_PAUSE = 16;
    private static final int TRACK_CONTEXT_STOP = 17;
    private static final int TRACK_CONTEXT_STOP_AND_RESET_PROGRESS = 18;
    private static final int TRACK_CONTEXT_DELETE_CACHE = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // The info entry needs a real track, since it opens a dialog for that item.
                menu.add(TRACK_CONTEXT_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with telephony, as isPhone decides.
            if (ringtoneEnabled && isPhone())
            {
                menu.add(TRACK_CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(TRACK_CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(TRACK_CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(TRACK_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Download entries as the handlers of groups 11-19 check them; the track's cache state
            // comes from the cache service when it is bound.
            if (track != null && track.isRemote() && !track.type.isLiveStream())
            {
                // Without a bound cache service the state counts as NONE. Example: a queued or
                // downloading track offers cancel, a cached one offers delete, any other offers
                // download and download-and-play.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(track.uri).state : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(TRACK_CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (audioCacheService != null && audioCacheService.isCached(track.uri))
                {
                    menu.add(TRACK_CONTEXT_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(TRACK_CONTEXT_PLAY_AND_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(TRACK_CONTEXT_CACHE, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Pause and stop apply to the service's current track on this playlist only.
            if (serviceHoldsPlaylist() && playlist.isCurrentIndex(position))
            {
                // audioService is non-null here, because serviceHoldsPlaylist is true only when it
                // is.
                if (audioService.isPlaying())
                {
                    menu.add(TRACK_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                else
                {
                    menu.add(TRACK_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                menu.add(TRACK_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            else
            {
                menu.add(TRACK_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            // Rewind appears for any track while a service is connected, not only the current one.
            if (audioService != null)
            {
                menu.add(TRACK_CONTEXT_STOP_AND_RESET_PROGRESS, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // the item id holds the track position
        int position = item.getItemId();
        // Items this screen did not add are given to the base class.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        // the group id holds the action
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case TRACK_CONTEXT_INFO:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // The fetch starts in onPrepareDialog for the waiting dialog, which reads
                        // pendingItem.
                        pendingItem = track;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
                
            case TRACK_CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    // With settings permission the storage permission check follows at once;
                    // without it the user goes to the settings screen first and onActivityResult
                    // continues the chain.
                    if (canWriteSettings())
                    {
                        checkAndSetPermission(TRACK_CONTEXT_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TRACK_CONTEXT_SET_RINGTONE, position);
                    }
                }
                break;
                
            case TRACK_CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkAndSetPermission(TRACK_CONTEXT_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TRACK_CONTEXT_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case TRACK_CONTEXT_SET_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkAndSetPermission(TRACK_CONTEXT_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TRACK_CONTEXT_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case TRACK_CONTEXT_SHARE:
                if (shareEnabled)
                {
                    // get current item - playlist may have been reloaded
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        // The track is looked up again by position because the playlist may have
                        // been reloaded since the menu opened.
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String description = buildTrackDescription(track);
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, ActivityLabels.getSourceName(this, appLabelRes)) : description;
                        
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case TRACK_CONTEXT_PLAY_AND_CACHE:
                // play a remote track and cache it at the same time
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from UniqueIds, because
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String preferredTitle = track.title;

                        // intent for the service to play the track once it is cached
                        Intent playIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.audio.action.PLAY", null, this, 
                                                       AudioService.class);
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_MANAGER_PREFIX", Audio572899_PlaylistManager.getActionPrefix());
                        if (preferredTitle != null && !preferredTitle.isEmpty())
                        {
                            playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TITLE", preferredTitle);
                        }
                        
                        // lets the service reload the playlist
                        Intent loadIntent = Audio572899_PlaylistManager.createLoadIntent(this, "Audio572899_playlist.json");
                        // The service can start a playlist load through this nested PendingIntent,
                        // which reads the same playlist file as loadPlaylist.
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to it as a DOWNLOAD intent with AUTOPLAY true and the play
                            // intent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            case TRACK_CONTEXT_CACHE:
                // cache a remote track
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    // Local assets and live streams are not downloaded.
                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri);
                        }
                        else
                        {
                            // Without a bound service the download is requested by intent with
                            // AUTOPLAY false, so it only fills the cache.
                            Intent downloadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
                
            case TRACK_CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; otherwise the selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case TRACK_CONTEXT_PLAY:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case TRACK_CONTEXT_PLAY_NOW:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                
            case TRACK_CONTEXT_PAUSE:
                // pause the track if it is the current one
                if (audioService != null && playlist != null)
                {
                    // A stale menu is checked again: the service must hold this playlist and the
                    // position must still be its current track.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;

            case TRACK_CONTEXT_STOP:
                // stop the track if it is the current one
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;

            case TRACK_CONTEXT_STOP_AND_RESET_PROGRESS:
                // reset the saved position of the track
                if (audioService != null && playlist != null)
                {
                    // Example: for the current track the service seeks to 0 and the cached
                    // progress resets; for another track only the cached progress resets, and only
                    // while the cache service is bound, and then the rows redraw.
                    boolean doFullPageRefresh = false;
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        doFullPageRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        doFullPageRefresh = true;
                    }
                    if (doFullPageRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case TRACK_CONTEXT_DELETE_CACHE:
                // delete the cached copy of the track
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            // A bound service deletes directly; otherwise a DELETE intent carries
                            // the uri.
                            audioCacheService.deleteCache(track.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // do default processing
                return super.onContextItemSelected(item);
        }
        return true;
    }

// permissions needed to set the ringtone ------------------------------------------------------------------------------

    private void checkAndSetPermission(int type, int trackIndex)
    {
        // Stored first, because the rationale dialog and onRequestPermissionsResult finish the
        // request later and read these fields.
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission
                                ActivityCompat.requestPermissions(Audio572899.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  permissionRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // clear permission request type
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // clear permission request type
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                // request permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            // permission was already granted, set sound and clear permission request
            switch (permissionRequestType)
            {
                case TRACK_CONTEXT_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case TRACK_CONTEXT_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case TRACK_CONTEXT_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Shows a confirmation dialog
     * 
     * @param message confirmation message
     * @param clickListener click listener to handle OK or Cancel
     * @param cancelListener cancel listener 
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // One listener serves both buttons and tells them apart by the which argument.
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context action stored by checkAndSetPermission, and the stored
        // track index says which track to set.
        switch (requestCode)
        {
            case TRACK_CONTEXT_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case TRACK_CONTEXT_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case TRACK_CONTEXT_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            default:
                // always call super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // clear permission request type
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // clear permission request type
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // On Android M and above we need to check for write system permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }
        return canWrite;
    }

// track info ---------------------------------------------------------------------------------------------------------

    /**
     * Shows detailed track info on the UI thread
     * 
     * @param item audio item
     * @param result stream metadata result
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Called by loader callbacks, possibly off the UI thread; the fields are cleared at once,
        // and the dialog work is posted to handler, which runs on the main thread.
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // remove the waiting-for-track-info dialog
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    setTrackInfo(item, result);
                    
                    // scroll to top of description
                    trackInfoScrollY = 0;
                    
                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info dialog fields
     */
    private void setTrackInfo(AudioItem item, LoadResult result)
    {
        // A null result or the LoadResult.empty() object counts as no metadata.
        if (result != null && result != LoadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // append the stream title to the track title if there is one
            if (result.getSongTitle().length() > 0)
            {
                // Example: an item titled "Radio" with stream title "Song" gives "Radio", two line
                // separators, then "Song".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            
            // shoutcast fields
            StringBuilder builder = new StringBuilder();
            // A non-zero status reads as online; then listener counts, peak, maximum and bitrate
            // follow on separate lines.
            builder.append(getString(result.status != 0 ? R.string.metadata_status_online :
                                                          R.string.metadata_status_offline));
            builder.append(lineSeparator).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                   .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                   .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                   .append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = builder.toString();
        }
        else
        {
            // no metadata
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for results from this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Tests a <code>url</code> to see if it is different from the last failed request 
     * 
     * @param url url to test
     * @return <code>true</code> if the url is not null and differs from the last failed url
     */
    private boolean isNewUrl(String url)
    {
        // Example: with lastFailedUrl still null, any non-null url counts as new; a null url never
        // does.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Blanks the track info fields before a callback fills them for a new item.
     */
    void resetTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The fields hold the new item's info, so the dialog opens scrolled to the top.
     */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The fetch is over: task and pending item are cleared, as showTrackInfo does.
     */
    void clearPendingTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    // dialogs ------------------------------------------------------------------------------------------------------------

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // create the specified dialog
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            // Closing the dialog with OK or by cancelling clears the flag, so a
                            // rotation does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
                
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        // Cancelling with no running task leaves the fields as they are and relies
                        // on the cancel to close the dialog.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
    
            default:
                // default dialog type
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // always call super
        super.onPrepareDialog(dialogId, dialog);
        
        // update text fields before dialog is shown
        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Each of the five sections below shows its heading, line and text only when its field
            // is non-empty. Example: a stream result with artist, album and year blank shows
            // title, shoutcast and description only.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title falls back to a fixed message, so the title row is never
                    // blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // restore the scroll position of the track info
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the text has been laid out and the
                            // ScrollView knows its content height.
                            scrollView.post(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_WAITING_FOR_TRACK_INFO)
        {
            // Copied into a local so the loader setup works on one item even if pendingItem
            // changes later.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams ask for shoutcast metadata; other tracks are read as an asset file
                // or as a stream.
                if (item.type.isLiveStream())
                {
                    // live stream, request shoutcast info unless this url already failed
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        ShoutcastResultListener listener = new ShoutcastResultListener(this, item);
                        ShoutcastInfoLoader loader = new ShoutcastInfoLoader(listener);
                        pendingTask = loader;
                        loader.execute(item.uri);
                    }
                    else
                    {
                        // A url that failed before is not requested again; the info shows at once
                        // without metadata.
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    // The same callback object serves both the asset and the stream task.
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    
                    if (item.isAsset())
                    {
                        // read info from the asset file
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try
                        {
                            // prefix the playlist folder if there is one
                            String filename = item.uri;
                            // Example: folder "audio" and uri "talk.mp3" open the asset
                            // "audio/talk.mp3". An empty or null folder uses the uri alone.
                            // A dialog restored before the playlist has loaded takes the folder
                            // that this screen's playlists have.
                            String folder = playlist != null ? playlist.folder : "Audio572899/playlist_5";
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed in the package; the catch then clears the fetch and posts
                            // AssetFailureRunnable.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(afd);
                        } 
                        catch (IOException ex) 
                        {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Remote files are probed through their uri on a background task.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, such as after a restore that lost it, NoItemRunnable is
                // posted to the handler.
                if (handler != null)
                {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }
    
// permissions and storage --------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettingsPermission starts the settings screen
        // with.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The storage step runs only while a request is still stored; a cancelled dialog
                // has already cleared it.
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                {
                    // write settings was granted, continue with the storage permission
                    checkAndSetPermission(permissionRequestType, permissionTrackIndex);
                }
            }
            else
            {
                // clear permission request type
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false, as
        // on a Wi-Fi only tablet.
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Sets the selected sound as the ringtone, notification sound, or alarm sound
     * 
     * @param position position in playlist
     * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     */
    private void setAsSound(int position, int ringtoneType)
    {
        // The checks run in this order: external storage mounted, a playlist present, a valid
        // item, not a live stream, and a phone for ringtones; each failure shows its own toast.
        if (isStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // live streams can't be set as sounds
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // set the sound in a service
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes along with the item, as onPrepareDialog does
                        // when opening assets.
                        ringtoneIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid; callers in this class pass only
                // those.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Returns true if external storage is available
     */
    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount or an absent card makes setAsSound refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
// builders -----------------------------------------------------------------------------------------------------------

    /**
     * Concatenates title, album, artist, and year into a single "listening to" string for sharing.  
     * 
     * @param item audio track
     * @return description
     */
    private String buildTrackDescription(AudioItem item)
    {
        // Example: title "Talk", album "A", year "2" gives "Talk (A, 2)", and a remote track adds
        // a space and its uri; with no title the uri alone is used. The result is always wrapped
        // in the listening_to text.
        String description = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                // set title first
                description = name;

                // test more metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // add album, artist, and/or year
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";
                    if (hasAlbum) 
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        { 
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                }
                
                // append the track location if it may be shared
                if (item.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                // no title; use the track location
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

// event handlers -----------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        // handle click on UI button
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // The play button hands the playlist over and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                                               audioService.getClass());
                    intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } 
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist it moves to the previous track; otherwise
                // only the local selection moves and the rows redraw.
                if (serviceHoldsPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); 
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same choice as for previous: the service advances when it holds this playlist,
                // otherwise the local selection moves with a MANUAL reason.
                if (serviceHoldsPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); 
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes and shows a toast naming the new one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Example: repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast
                // at each step.
                Playlist.RepeatMode newMode = getRepeatMode();
                switch (newMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
    
// UI updates ---------------------------------------------------------------------------------------------------------

    private void updateRefreshAction()
    {
        // With the menu item present its action view is expanded and the stored request is
        // cleared; before the menu exists the request is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // start progress indicator when action is ready in onCreateOptionsMenu
            startProgressWhenReady = true;
        }
    }

    /** Stops the refresh progress */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so onCreateOptionsMenu does not start progress that is
        // no longer wanted.
        startProgressWhenReady = false;
    }


    /**
     * Period of the progress poll that updateSeekBar and progressUpdater post to the seekbar.
     */
    private static final long TIME_DELAY_MILLISECS = 1000L;

    private void updateSeekBar()
    {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When no service holds this playlist, every control shows the idle state and the rows
            // redraw.
            if (audioService == null || !serviceHoldsPlaylist())
            {
                // nothing of this playlist is playing, reset the controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // show current player state and position and update it while running
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The seekbar maximum is the service's duration, so positions from the service
                    // and from the POSITION_CHANGED broadcast map onto it directly.
                    seekBar.setMax(audioService.getDuration());
                   
                    // set title unless a status message is shown
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    // update progress bar to show position that was stored in service
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, shown as zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1)
                    {
                        setTotalTime(TimeFormat.format(position));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    
                    // keep updating seekbar while playing
                    if (audioService.isPlaying())
                    {
                        // Starts the poll; progressUpdater reposts itself every second while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, TIME_DELAY_MILLISECS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call, so only one is attached at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) 
                    {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // seek the service to the new position
                        if (fromUser && audioService != null)
                        {
                            // The seek reaches the service only while it holds this playlist, but
                            // the time label follows the drag in either case.
                            if (serviceHoldsPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                // update the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean serviceHoldsPlaylist()
    {
        // False when either side is missing. Most service-related code checks this before trusting
        // the service's state as this screen's own.
        boolean samePlaylist = false;
        if (audioService != null && playlist != null)
        {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return samePlaylist;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // start playlist manager to load playlist from file
        Intent loadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.action.LOAD", null, this, Audio572899_PlaylistManager.class);
        // The manager reports the outcome as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age
        // tells it how old a saved file may be.
        loadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", "Audio572899_playlist.json");
        loadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
    private void savePlaylistToFile()
    {
        // save playlist in the playlist manager service
        Intent saveIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572899.PlaylistManager.action.SAVE", null, this, Audio572899_PlaylistManager.class);
        saveIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME", "Audio572899_playlist.json");

        // make sure playlist manager has the latest playlist 
        Audio572899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the playlist to the service, keeping the track the service is playing
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. A service on an unrelated playlist
        // keeps it, because the method returns before setPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service already holds the activity's current playlist object, which in
                // the receivers is the new playlist itself, the index is left as it is.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // find the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the new list is searched by item and then
                    // by uri. Example: the service is on index 4, but the reloaded list moved that
                    // track to index 2, so indexOf finds 2.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that could not be found leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new playlist agrees with what the service is
                // doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // retryCount is reset with every handover, matching every other place that calls
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /** Updates the shuffle and repeat indicators */
    private void updateModeIcons()
    {
        // Both icons follow the stored modes, read through the same fallbacks as the menu.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /** Returns true if the cached file for <code>fileName</code> exists */
    private boolean isCachedFilePresent(String fileName)
    {
        // True only with a bound cache service, a non-empty file name and a file that exists at
        // the service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                // The poll ends when onStop sets seekBar to null or when the service stops
                // playing, since each run reposts itself only while playing.
                if (audioService != null && seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, TIME_DELAY_MILLISECS);
                    }
                }
            }
        };

    /**
     * Cached buttons, filled in onCreate or on first use in updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /** Shows either the play or the pause button */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Example: a broadcast that reports playing for another playlist still shows the play
        // button, because the pause button needs serviceHoldsPlaylist as well.
        if (isPlaying && serviceHoldsPlaylist())
        {
            if (playButton == null) playButton = findViewById(R.id.play);
            if (playButton != null) playButton.setVisibility(View.GONE);
            if (pauseButton == null) pauseButton = findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (playButton == null) playButton = findViewById(R.id.play);
            if (playButton != null) playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null) pauseButton = findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setVisibility(View.GONE);
        }
    }

    /** Updates the shuffle icon */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (newMode)
            {
                case SEQUENTIAL:
                    // shuffle is off, so show icon and set to secondary color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and changes only its color to primary.
                case SHUFFLE:
                    // shuffle is on, so set to primary color
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /** Updates the repeat icon */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (newMode)
            {
                case OFF:
                    // repeat is off, so show icon and set to secondary color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    // repeat is single track, so show icon and set to primary color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    // repeat is all tracks, so show icon and set to primary color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so the icon ends up in
                    // primaryColor with SRC_IN.
                    button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Shows a message, reusing the same toast
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is created once and reused, its text replaced on each call.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The last text given to setTrackTitle; the receivers compare it with the no track message,
     * and it is saved in the instance state.
     */
    private String statusText;
    
    /**
     * Sets the time label at the right end of the seekbar
     * 
     * @param totalTime time, left as string for flexibility
     */
    private void setTotalTime(String totalTime)
    {
        TextView view;
        
        // The label is looked up once and cached; onStop does not clear it.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        view = totalTimeView;
        if (view != null)
        {
            view.setText(totalTime);
        }
    }
    
    /**
     * Sets the time label that shows the current position in the audio file
     * 
     * @param currentTime time, left as string for flexibility
     */
    private void setCurrentTime(String currentTime)
    {
        TextView view = null;
        
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        view = currentTimeView;
        if (view != null)
        {
            view.setText(currentTime);
        }
    }
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Stores a status message and shows it in the control box
     */
    private void setTrackTitle(String status)
    {
        // Stored even when no label exists yet, so the text still reaches the instance state.
        statusText = status;
        
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }
    private TextView titleView;

    /** Resets the seekbar and the current time label */
    private void resetProgress()
    {
        // The seekbar is looked up again if onStop cleared it.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Starts blinking the current time label */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /** Stops blinking and leaves the current time label visible */
    private void stopBlink()
    {
        // Both the timer and the cached label must exist; the label is made visible so a stop
        // during the hidden half of a blink does not leave it invisible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible; startBlink and
     * stopBlink control it, and onStop stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Brings the cache states of the playlist tracks in line with the cached files and the player
     */
    final class MetadataRefreshTask extends AsyncTask
    {
        /**
         * Set before execute; every read in doInBackground goes through this field.
         */
        Audio572899 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread; the rows redraw only if the task was not
            // cancelled and a cache state changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a worker thread and reads the activity's fields directly; nothing is done
            // without a playlist and a bound cache service.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both connectivity answers are read once, before the loop over the tracks.
                boolean cacheReadable = ConnectivityUtil.isOfflineUseAllowed();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service no track is current, because
                    // AudioItem.empty() is matched instead.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.hasFile(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file can no longer be read is unpinned. A
                                // DOWNLOADED entry is pinned when its file is readable, or
                                // otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the cacheItem fetched above, not re-read
                                // after the setPinned or setStatus calls.
                                CacheItem.CacheState status = cacheItem.state;
                                // Example: a QUEUED remote track starts its download when
                                // downloads are allowed; a PLAYING or STREAMING entry that is no
                                // longer the service's current track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isRemote() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other state it is left
                            // unchanged and changed stays as it was.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the pin checks run, and no play state is
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasFile(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Readable pinned files are skipped; unreadable ones are unpinned.
                                if (cacheItem.pinned)
                                {
                                    if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    // Unpinned entries other than DOWNLOADED are skipped;
                                    // DOWNLOADED ones are pinned or reset as in the branch with a
                                    // service.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed into the Boolean that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
