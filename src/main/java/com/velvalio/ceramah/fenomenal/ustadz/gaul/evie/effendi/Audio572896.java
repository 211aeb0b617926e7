/*
 * Runs a list screen for one fixed audio playlist. It binds to a playback service and a download
 * cache service, mirrors the player's state in the seek bar, buttons and list rows, and offers
 * per-track actions through a context menu. The playlist is either built straight from resource
 * arrays or requested from a playlist manager service, which replies with local broadcasts;
 * PlaylistManagerReceiver then swaps in the new list, syncs it to the player and rebuilds the
 * adapter. Player broadcasts reach AudioServiceReceiver, which acts only while the service holds
 * this playlist. Shuffle and repeat modes persist in shared preferences, and track details appear
 * in managed dialogs 2 (info) and 3 (progress).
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context listener, so all user input goes through onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio572896 extends AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the parent
     * screen, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last vibrant color from the toolbar swatch, painted as the music-controls background. It
     * stays 0 until onToolbarSwatchReady delivers a color other than -1.
     */
    private int swatchColor;
    /**
     * Mirrors the text last written by setTrackTitle, even when the view is missing. Several
     * branches compare it with the no_track placeholder, and it survives recreation under
     * "StatusText".
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Nearly every player action checks
     * it for null, so actions taken before the first connection do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Menus and the sync task fall back to service intents,
     * or skip the work, while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The sync started on each cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, created in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved and restored across recreation,
     * reset to 0 for each new result, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The texts for the track-info dialog sections. The loader callbacks and handleLoadResult fill
     * them, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are wanted or being loaded. Non-null means a lookup is pending: dialog
     * 3's prepare step starts it, and onSaveInstanceState stores it as "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running track-info loader, kept so a spinner cancel or onDestroy can stop it. Cleared as
     * soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the Shoutcast listener. Being volatile, a write made from a loader thread is seen
     * on the main thread. A live stream whose uri equals it skips the loader and shows an empty
     * result.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources have to be expanded by the playlist manager. It decides
     * whether onCreate goes through the manager and whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that didn't come from the notification. setupAdapter or
     * onServiceConnected uses it up once the player is bound.
     */
    private boolean startAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept while needRefreshAction holds. Null means the menu hasn't been
     * built yet, so spinner starts are deferred through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start that was asked for before the menu existed. It is saved across
     * recreation so the restored menu can start the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set to true wherever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from just before dialog 2 is shown until its OK or cancel. It is saved, so after
     * recreation onPrepareDialog fills the restored dialog with the same text.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After onServiceConnected adopts the service's instance, this
     * is the very object the service plays, so mode or index changes made here reach the player
     * too.
     */
    private Playlist playlist;
    private CacheStatusListener cacheStatusListener;
    /**
     * Cached seek bar. onStop clears it and updatePlayerUi looks it up again; while it is null,
     * the progress tick and position broadcasts leave the controls alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. Nulling it makes the next updatePlayerUi overwrite the title with the
     * service's now-playing text, whatever statusText holds.
     */
    private TextView trackTitleView;
    /**
     * Play and pause share one spot; setPlayPauseVisible shows exactly one of them and fetches
     * them lazily.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; initOnCreate fills it in.
     */
    int appLabelRes = -1;
    /**
     * The pending sound type (1 to 3) and track index; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from the podcast preferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Reused by showToast and created lazily on the first message.
     */
    private Toast toast = null;
    /**
     * ARGB with alpha 0xdf (223 of 255), about 87% opaque white; used until theme colors are
     * applied.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color for inactive shuffle and repeat indicators. applyToolbarColors derives it from the
     * accent and the toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true only while connected. bindRequested is true from bindService until
     * onStop, which covers the wait for the connection, so onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and the share action. All start true and nothing in
     * this class changes them, so every entry is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips each time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which for an activity is the main thread, so
     * runnables posted to it run there and can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation; it stays -1 when no display is available.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent; -1 means no auto-play track.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the playback service. On connect it refreshes the controls, takes over or
     * hands over the playlist, and starts any requested auto-play once. On disconnect only the
     * bound flag drops.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The binder carries a reference to the service. A null result is tolerated by the
            // checks that follow.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;

            // Refreshes controls first, so a service that is already playing this playlist shows
            // its position and title at once.
            updatePlayerUi();

            // A service already paused on this playlist gets the blinking time at once, matching
            // what a Paused broadcast would do.
            if (audioService != null &&
                    serviceHoldsPlaylist() &&
                    audioService.getPlayerState() ==
                            AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Nothing is synced when the playlist hasn't been built or loaded yet;
            // PlaylistManagerReceiver syncs it through syncServicePlaylist when it arrives.
            if (playlist != null && audioService != null) {
                // Example: the activity was recreated while the service kept playing this list.
                // isSameAs holds, so the new activity adopts the service's instance and with it
                // the current track and modes.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equal playlist, the activity switches to
                    // the service's instance. Both then see the same current track, modes and
                    // state without further syncing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // make the activity and service use the same playlist instance
                        playlist = servicePlaylist;
                        // The retry counter is reset and auto-resume turned off whenever the
                        // activity takes control of the service's playlist, so earlier failures
                        // don't carry over.
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's. A
                    // different non-empty service playlist is left alone here.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // A track index from the launching intent takes precedence over plain auto-play.
                // Both flags are cleared so playback starts only once per launch. As in
                // setupAdapter, they play only while the service is idle.
                boolean idle = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays. If the service is already playing, nothing starts, but the index still
                // resets to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startAutoPlay = false;
                } else if (startAutoPlay) {
                    if (idle) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }
            }

            // Runs on every connection, so the shuffle and repeat icons match the effective modes
            // as soon as the service is there.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the last service object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service. Connecting merges the older per-screen cache file
     * into the shared one and starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // Used without a null check, so the binder must carry a live cache service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;

            // The shared cache file must be selected before the per-activity file is merged into
            // it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio572896_cache.dat");

            // The rows' cache states are brought in line once the cache service is there.
            cacheSyncTask = new CacheSyncTask();
            // The task keeps the activity itself and reads its playlist and both services from the
            // background thread.
            cacheSyncTask.activity = Audio572896.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value here; only the flag and the status listener are
            // reset.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been looked up. Each tick flips `blinkVisible`,
            // so the view alternates between shown and hidden.
            if (currentTimeView != null) {
                // Example: the flag starts false, so the first tick hides the view and sets the
                // flag true; the next tick shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(
                            android.view.View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(
                            android.view.View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Tick that copies the service position into the seek bar and time text once a second.
     * updatePlayerUi starts it, and it stops on its own once playback does.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            // The chain ends silently once the service is gone.
            if (audioService == null) {
                return;
            }

            // With the seek bar cleared by onStop, the tick neither updates nor reschedules, so
            // stopping the screen also ends the chain.
            if (seekBar != null) {
                // Read on every tick, so a seek made elsewhere shows within a second.
                position = audioService.getCurrentPosition();
                // -1 means the service has no position; the text then falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reschedules itself every 1000 ms only while playing. After pause or stop the
                // chain ends until updatePlayerUi posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572896_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is set before initOnCreate, so the toolbar shows the screen name while the
        // playlist is still loading.
        setToolbarTitle(R.string.Audio572896_activity_title);

        initOnCreate(savedInstanceState);
    }

    /**
     * Builds the screen in a fixed order: controls, list, restored state, launch flags, then the
     * playlist, ads and colors. The playlist step has to come after the restore, because the saved
     * track-info flags choose the load age and the saved expandable flag decides whether to
     * recompute it.
     */
    private void initOnCreate(Bundle savedInstanceState) {
        boolean launchedFromNotification;
        boolean trackInfoActive;
        ViewStub stub;

        // Needed before onStart registers any receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The controls live in a ViewStub that is inflated here. If inflation yields nothing, the
        // stub is hidden so no empty space is left.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(android.view.View.GONE);
            }
        }
        // The buttons may already have been looked up by setPlayPauseVisible, so they are only
        // looked up again when still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat are looked up only here to attach the listener. Only play
        // and pause are kept in fields, because setPlayPauseVisible toggles them later.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list is expected in the layout; it is used without a null check.
        recyclerView.setHasFixedSize(true);
        // The vertical linear layout manager is also what saveListPosition and restoreListPosition
        // use to find and scroll to rows.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved; a value set earlier is kept.
        if (appLabelRes == -1) {
            appLabelRes = ActivityLabels.getLabelRes(this);
        }

        // restore retained state
        if (savedInstanceState != null) {
            // A pending track-info request counts as active too. loadPlaylist below then passes a
            // max age of 0 instead of one day.
            trackInfoActive = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key names must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastFailedUrl = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // When the managed dialog 3 is restored, its prepare step finds this item and starts
            // the lookup again.
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, which is the case whenever dialog 2 wasn't
            // showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text and caches the title view so the next UI update doesn't
            // overwrite it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            // The restored flag matters below: when the manager is busy, it is kept rather than
            // recomputed.
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play track. onServiceConnected and
            // setupAdapter only act on indices of 0 or more.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        } else {
            launchedFromNotification = false;
        }

        // Auto-play happens only on a fresh launch, not after recreation and not when opened from
        // the notification.
        startAutoPlay = savedInstanceState == null && !launchedFromNotification;

        // While the manager is already loading or expanding, no new request is sent; its result is
        // handled by PlaylistManagerReceiver once onStart has registered it.
        if (!Audio572896_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio572896_track_types,
                    R.array.Audio572896_track_files);
            // An expandable list is first loaded from the saved JSON file. If that fails,
            // PLAYLIST_NOT_LOADED triggers a full expand.
            if (playlistExpandable) {
                needRefreshAction = true;

                // While the track-info dialog is showing or pending, the age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder;

                // With no saved playlist and nothing to expand, the playlist is built directly
                // from the resource arrays. The adapter is then set up at once, with no manager
                // round trip.
                builder = new Playlist.Builder(this);
                // The same id that expandPlaylist gives its template.
                builder.id = "Audio572896/playlist_4";
                builder = builder.addTracks(this,
                        R.array.Audio572896_track_files,
                        R.array.Audio572896_track_titles,
                        R.array.Audio572896_track_descriptions,
                        R.array.Audio572896_track_types);
                builder.createMode = Playlist.CreateMode.AUTOMATIC;
                // Saved modes win here. With nothing saved, they come out as SEQUENTIAL and OFF.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                // This usually runs before the service is bound, so auto-play is normally left to
                // onServiceConnected.
                setupAdapter();
            }
        } else {
            // After recreation the expandable flag was restored from the bundle, so it is only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio572896_track_types,
                        R.array.Audio572896_track_files);
            }
            // If the manager is still busy from an earlier run, the spinner is shown, or deferred
            // until the menu exists.
            if (Audio572896_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested here and again on each delayed ad load.
        ContentAds.loadAd(this,
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a display is available; otherwise it stays -1.
            lastRotation = display.getRotation();
        }
        // -1 asks for colors derived from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Paints the player controls: play, pause, prev, next, title and both times in the accent
     * color, and shuffle and repeat in the secondary color. A color argument replaces the accent;
     * -1 derives it from the toolbar theme's text color.
     */
    private void applyToolbarColors(int color) {
        // -1 is the same int as opaque white (0xFFFFFFFF), so passing opaque white also takes the
        // theme path.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme the accent is left as it was, which on the first call is the
            // 0xdfffffff default.
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }

        // The secondary color starts as the accent. It is replaced only when the toolbar theme
        // resolves to a non-zero resource id.
        secondaryColor = accentColor;
        // The theme is resolved again, so the secondary color follows the toolbar theme even when
        // an explicit accent was passed in.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(
                            this, toolbarThemeId),
                    accentColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and replaces its colors with the accent.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat use the secondary color here. updateShuffleIndicator and
            // updateRepeatIndicator switch them to the accent color when a mode is active.
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // A vibrant color of -1 leaves the controls background unchanged. A muted color of -1
        // falls back to the theme colors.
        if (vibrantColor != -1) {
            // swatchColor is stored even when the controls view is missing.
            swatchColor = vibrantColor;
            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        // Runs on every swatch, so the controls are recolored once the toolbar palette is known.
        applyToolbarColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start, so a preference changed on another screen takes effect here.
        streamType = PodcastPreferences.getStreamType(this);

        // bind to the service
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart before the connection arrives doesn't
            // bind twice. Both flags are cleared in onStop.
            bindRequested = true;

            // The START action and PLAYER_TYPE 0 travel with the bind intent. The player
            // connection receives the binder once the service is up.
            Intent intent =
                    new Intent(
                        "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.audio.action.START",
                        null,
                        this,
                        AudioService.class);
            intent.putExtra(
                    "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE",
                    0);

            // BIND_AUTO_CREATE creates the service if it isn't running and keeps it alive while
            // bound.
            bindService(
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE);
            // and to the cache service beside it
            bindService(
                    new Intent(this, AudioCacheService.class),
                    cacheConnection,
                    BIND_AUTO_CREATE);
        }

        // register audio receiver and filter
        if (audioServiceReceiver == null) {
            // Receivers are registered with the local broadcast manager. Each one is created at
            // most once per start and unregistered and nulled in onStop.
            IntentFilter filter =
                    new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.STATE_CHANGED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // register ringtone receiver and filter
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }
        // Listens for the manager's replies to LOAD, EXPAND and SAVE, and for its error broadcast.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }

        // Runs on every start, because onStop clears the cached seek bar and title view.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus playlistManagerStatus;

        // Only expandable playlists are refreshed on restart. EXPANDED triggers a rebuild; SAVED
        // is reloaded with a one-day max age.
        if (playlistExpandable) {
            // The ad refresh happens only on this expandable path.
            ContentAds.refresh();
            playlistManagerStatus =
                    Audio572896_PlaylistManager.readStatus(this);
            // Any other status, for example while a load is still running, triggers nothing here.
            if (playlistManagerStatus ==
                    PlaylistStatus.EXPANDED) {
                // Returns early so the list isn't also reloaded from the saved file.
                expandPlaylist();
                return;
            }
            if (playlistManagerStatus ==
                        PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // The first fully visible row is stored so restoreListPosition can scroll back to it.
        saveListPosition();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change is about to recreate the screen.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists an expanded playlist that the manager hasn't saved yet.
        if (playlistExpandable &&
                !Audio572896_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it doesn't touch the list after the activity stops.
        if (cacheSyncTask != null) {
            // cancel(true) also ends doInBackground early, because its loops check isCancelled
            // before each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service, also while the connection is still awaited or after the
        // service disconnected; the cache service was bound beside it in onStart
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || bindRequested) {
            // The bind flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister the audio receiver
        if (audioServiceReceiver != null) {
            // Unregistering here pairs with the registration in onStart, so broadcasts never reach
            // a stopped screen.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after restart; updatePlayerUi and setTrackTitle
        // fetch them when null.
        trackTitleView = null;
        seekBar = null;

        // The spinner collapses on stop, and any deferred start is dropped with it.
        stopRefreshAnimation();

        // The blink timer would keep this screen alive; onServiceConnected starts it again.
        blinkTimer.stop();
    }

    @Override
    public void onDestroy() {
        // Cancels the track-info loader so its callback doesn't post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Only the reference is dropped; unbinding was already done in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // indicate that we are retaining the instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        View view;

        // The superclass saves first, including managed dialogs; this screen's own keys are added
        // after.
        super.onSaveInstanceState(state);

        // Written only when a request is pending. On restore, a present value marks track info as
        // active.
        if (pendingTrackInfoItem != null) {
            state.putParcelable(
                    "GettingTrackInfo", pendingTrackInfoItem);
        }
        // Written on every save, even when null, so a restore sees exactly the last failing url.
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the track-info dialog is showing; otherwise
        // the last known value is written.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll view is looked up inside the dialog's content view, not in the activity
            // layout.
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Example: the description was scrolled 240 pixels down; 240 is stored and
                // onPrepareDialog scrolls back to it after recreation.
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in initOnCreate and written back to the title view there.
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to Audio572896_playlist.json. Only a request is sent here; the new list arrives
     * later with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.Builder builder;

        // Built with the application context, so the request doesn't depend on this activity
        // instance.
        intent = new Intent(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio572896_PlaylistManager.class);

        // The manager gets an empty playlist with current modes and class name as a template
        // before the EXPAND request is sent.
        builder = new Playlist.Builder(this);
        builder.id = "Audio572896/playlist_4";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio572896_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids are sent; the arrays themselves are read on the receiving side.
        intent.putExtra(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio572896_track_files);
        intent.putExtra(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio572896_track_titles);
        intent.putExtra(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio572896_track_descriptions);
        intent.putExtra(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio572896_track_types);
        intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
                "Audio572896_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler doesn't
        // save it again.
        intent.putExtra(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
        startService(intent);

        // Show the refresh animation/button
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and then tries auto-play. It runs both after a direct
     * build and after every manager load or expand, so it has to handle an existing adapter.
     */
    private void setupAdapter() {
        // Without the list nothing is set up, and the auto-play flags stay as they are.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap the playlist, so the activity stays
        // its click and context listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio572896));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved in onPause; the default is 0 on first use.
        restoreListPosition();

        // Auto-play needs a bound service. If it isn't bound yet, the flags are left alone and
        // onServiceConnected handles them.
        if (playlist != null && audioService != null) {
            // An explicit track index from the intent wins over plain auto-play, the same
            // precedence onServiceConnected uses.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist;
                isSamePlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Music already playing is never interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is used up here even if playback didn't start.
                autoPlayTrackIndex = -1;
            } else {
                if (!startAutoPlay) {
                    return;
                }
                boolean isSamePlaylist;
                isSamePlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    // Plain auto-play always starts at track 0, not at the playlist's saved
                    // current index.
                    playTrack(0);
                }
            }
            // Reached from both branches whenever the service is bound, so auto-play is tried at
            // most once.
            startAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects a track locally and, when the service is bound, hands it this playlist and sends a
     * play request with TRACK_INDEX. Example: playTrack(2) sets current index 2, then starts the
     * service's play action with index 2.
     */
    private void playTrack(int position) {
        AudioListAdapter adapter;
        AudioItem item;
        Intent intent;

        // The selection is recorded even when no service is bound, so the list shows the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter. With no adapter or no item at this position, nothing is
        // sent to the service.
        adapter = (AudioListAdapter)recyclerView.getAdapter();
        item = adapter != null ?
                adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service always gets this playlist, replacing whatever it played before. The
            // retry counter and play-when-ready flag are reset before each explicit request, as
            // elsewhere in this class.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            // The action string comes from the service, so whatever play action it defines is
            // used.
            intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Cleared so the next UI update takes the new track's title instead of the previous
            // one.
            trackTitleView = null;

            // audioService can still be set after a disconnect while unbound, hence this second
            // check.
            if (!serviceBound) {
                // bind to the service if it is not yet bound
                bindRequested = true;
                // The play intent doubles as the bind intent. onServiceConnected then refreshes
                // the UI.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            // service is already bound
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file. The list position uses
        // getPreferences instead.
        return getSharedPreferences(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is read: the service, the playlist, the indicator and
     * the saved preference. A toast follows only for a non-empty message; the menu handlers pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;

        // Service, playlist, indicator and saved preference are all updated, so every reader
        // agrees on the mode.
        if (audioService != null) {
            // The service receives the mode even when it plays another screen's list.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getPrefs();
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name, which getSavedRepeatMode turns back into the enum with
                // valueOf.
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getSavedRepeatMode reads the new value right
                // after this returns.
                ed.commit();
            }
        }
        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switches the shuffle mode on both the activity's and the service's playlist, updates the
     * icon, saves the choice under PLAYLIST_MODE and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;
        Playlist servicePlaylist;

        // The activity's playlist is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the
            // activity's. When both are the same instance, it was already shuffled above and isn't
            // shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist)
                            : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        prefs = getPrefs();
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resolves the effective repeat mode: saved preference first, then the playlist, then the
     * service, then OFF. getSavedRepeatMode returns OFF when nothing is stored, so the later
     * fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        // A saved preference wins over the playlist's and the service's mode.
        if ((result = getSavedRepeatMode()) == null) {
            result = playlist != null ?
                    playlist.repeatMode :
                        audioService != null ?
                                audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Resolves the shuffle mode in the same order as getRepeatMode, with SEQUENTIAL as the final
     * default. A stored value or the SEQUENTIAL default from getSavedShuffleMode wins whenever
     * preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;
        if ((result = getSavedShuffleMode()) == null) {
            result = playlist != null ?
                    playlist.shuffleMode :
                        audioService != null ?
                                audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs;
        prefs = getPrefs();
        // The stored string must name a RepeatMode constant, otherwise valueOf throws. With
        // nothing stored, the result is OFF.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs;
        prefs = getPrefs();
        // The stored string must name a ShuffleMode constant, otherwise valueOf throws. With
        // nothing stored, the result is SEQUENTIAL.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved by saveListPosition in this activity's private preferences,
     * or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        int index;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's own preferences file. Called on pause and before a refresh.
     */
    private void saveListPosition() {
        int position;
        SharedPreferences prefs;
        SharedPreferences.Editor ed;

        if (layoutManager != null) {
            // No row is fully visible, for example on an empty list; it is stored as 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    // The player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playerState.name());
                        ed.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so restoreListPosition, which setupAdapter
                    // calls after a refresh, reads the new index.
                    ed.commit();
                }
            }
        }
    }

    // menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu: share as an always-visible icon when enabled, refresh only
        // while needRefreshAction holds. The three-argument superclass call at the end gives the
        // result.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem item =
                    menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem is kept so startRefreshAnimation can animate it. A start requested
            // before the menu existed is applied here.
            refreshItem = menu.findItem(R.id.refresh);

            // if start flag set, start the refresh animation
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat items always follow
        // getShuffleMode and getRepeatMode rather than a stored menu state.
        SubMenu subMenu;
        int id;

        // Shuffle and repeat choices live in submenus; each lookup is skipped when the menu lacks
        // the item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Exactly one item in each submenu is checked to match the effective mode.
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF is the default check for any mode other than ONE_TRACK or ALL_TRACKS.
                id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = false;
        // Ids not handled here fall through to the superclass through the final return.
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the player when it is prepared, otherwise from the
                // playlist's current item, and finally from the app's source name.
                String shareMessage = "";
                // The now-playing text counts only when the service is prepared and the text isn't
                // the "no track" placeholder.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String nowPlayingText =
                            audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(
                                    getString(R.string.no_track))) {
                        // Example: now-playing text "Lecture 5" becomes the listening_to string
                        // filled with "Lecture 5"; a remote item then adds its uri after a space.
                        shareMessage =
                                getString(R.string.listening_to,
                                        nowPlayingText);
                    }
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    // For remote items the uri is appended after a space, so the share text
                    // carries a link.
                    if (currentItem != null &&
                            currentItem.isRemote())  {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildShareText(playlist.getCurrentItem());
                }

                // An empty message falls back to the app's source name.
                if (shareMessage.length() == 0) {
                    // Uses the label resource resolved in initOnCreate.
                    shareMessage = getString(R.string.listening_to,
                            ActivityLabels.getSourceName(this, appLabelRes));
                }

                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                // Plain-text ACTION_SEND, so any app that accepts text can take the message.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists. Otherwise they go on
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode
                                    .ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            // Shuffle items never set handled, so after the mode changes they still reach the
            // superclass through the final return.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                // This item only shows a toast; the list doesn't scroll.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Stop is reported as handled even when no service is bound.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The position is saved first, because expanding replaces the adapter's playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        // The superclass sees an item only when nothing above handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False while unbound or before the playlist exists. Most UI updates and all player broadcasts
     * are gated on it.
     */
    private boolean serviceHoldsPlaylist() {
        // Uses isSameAs, so an equal but separate playlist in the service still counts as current.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Group ids encode the action: 1 to 4 for sounds and
     * share, 6 for info, 11 to 19 for download and player actions. The item id is the row index,
     * which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the track index and the group id carries the action.
        // onContextItemSelected relies on this.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for items the playlist can return.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is shown only on devices with telephony; notification and alarm
            // sounds don't need it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries as the handlers of groups 11-19 check them; the item's cache state
            // comes from the cache service when it is bound.
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                // Without a bound cache service every remote item counts as not downloaded, so the
                // download entries are offered.
                CacheItem.CacheState cacheState = cacheService != null ?
                        cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED ||
                        cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService != null && cacheService.isCached(item.uri)) {
                    // isCached is asked separately from the state, so a finished download offers
                    // the delete entry.
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
            // Pause and stop apply to the service's current track on this playlist only.
            if (serviceHoldsPlaylist() && playlist.isCurrentIndex(index)) {
                if (audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            } else {
                // Rows other than the current one, and any row while another list plays, offer
                // play only.
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
            // Rewind is offered for any row once the service is bound; its handler decides whether
            // to seek or only reset stored progress.
            if (audioService != null) {
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    // context item selected

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks items without a track index, which go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog. onPrepareDialog for id 3 then starts loading info for
        // the pending item.
        if (groupId == 6) {
            if (playlist != null) {
                // The info dialog opens only for rows the playlist can return; true consumes the
                // click either way.
                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null) {
                    pendingTrackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 share one pattern: the group number doubles as the sound type for
            // setAsSound and requestWriteSettings.
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access, the request is parked and the user is sent to
                    // the system screen first.
                    if (canWriteSettings()) {
                        setAsSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Same text rules as the options-menu share, but for the long-pressed row rather
                // than the playing track.
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(trackIndex);
                        if (sharedItem != null) {
                            String shareMessage = buildShareText(sharedItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ActivityLabels.getSourceName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download the track and play it when ready
                if (playlist != null) {
                    AudioItem storeItem = playlist.getItem(trackIndex);
                    // Only remote, non-live items can be downloaded. Other rows do nothing but
                    // still report the click as handled.
                    if (storeItem != null && storeItem.isRemote() && !storeItem.type.isLiveStream()) {
                        // Two separate UniqueIds request codes keep the play and load
                        // PendingIntents distinct. PendingIntents that differ only in extras would
                        // match each other.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = storeItem.title;
                        // Wrapped in a PendingIntent below and handed to the cache service
                        // together with the download request.
                        Intent playIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_MANAGER_PREFIX", Audio572896_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            // The title extra is added only when non-empty.
                            playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio572896_PlaylistManager.createLoadIntent(this, "Audio572896_playlist.json");
                        // The load intent is attached so the service can restore this playlist
                        // when the download finishes.
                        playIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a service intent.
                            if (cacheService != null) {
                                cacheService.startDownload(storeItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", storeItem.uri);
                                downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem storeItem = playlist.getItem(trackIndex);
                    if (storeItem != null && storeItem.isRemote() && !storeItem.type.isLiveStream()) {
                        // Live streams and items that can't be downloaded are skipped.
                        if (cacheService != null) {
                            // A plain download with no autoplay, unlike group 11.
                            cacheService.download(storeItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", storeItem.uri);
                            downloadIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem storeItem = playlist.getItem(trackIndex);
                    if (storeItem != null) {
                        cacheService.cancelDownload(storeItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the row; onCreateItemContextMenu adds only 14.
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the selected row is the service's current track on this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // The retry and resume state is reset before pausing, the same preparation
                    // play requests get.
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind the track to its beginning
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    // For the current track both the player and the cached progress go back to 0.
                    // Other tracks only have their cached progress reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // Stored progress is keyed by the track's uri.
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        // Rows are redrawn so the cleared progress shows at once.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackToDelete = playlist.getItem(trackIndex);
                    if (trackToDelete != null) {
                        // Deletion goes to the bound cache service, or to a DELETE service intent
                        // when unbound.
                        if (cacheService != null) {
                            cacheService.deleteCache(trackToDelete.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", trackToDelete.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, including groups whose feature switch is off or whose
        // item is missing.
        return true;
    }

    private void setAsSound(int soundType, int trackIndex) {
        // The pending type and index survive the permission dialog and the system prompt. The type
        // is also used as the permission request code, so onRequestPermissionsResult receives 1, 2
        // or 3.
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        // Writing the sound file also needs storage permission. That check happens here, after
        // canWriteSettings has already passed in onContextItemSelected.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener is used for both buttons, so `which` tells them apart.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type (1 to 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio572896.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale to show, the system prompt appears directly; its reply reaches
            // onRequestPermissionsResult with the sound type as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Storage permission is granted at this point, and the sound type picks the
        // RingtoneManager type. Example: type 2 from the context menu becomes TYPE_NOTIFICATION.
        switch (soundType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared on every path that reaches here, so a later permission result or settings return
        // can't reuse a stale request.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share one click listener, while back or an
     * outside touch goes to the cancel listener. Callers clear the pending request on every path
     * except OK.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes are the sound types passed to requestPermissions in setAsSound. Any other
        // code goes to the superclass.
        switch (requestCode) {
            case 1:
                // pendingTrackIndex still holds the row, because setAsSound set it before asking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whether or not permission was granted.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int soundType, int trackIndex) {
        // Kept so onActivityResult can resume the same request when the user returns from the
        // system settings screen.
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        // Only OK keeps the request pending, since onActivityResult resumes it after the settings
        // screen returns.
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is hard-coded here, so it must match the installed
                        // package for the settings screen to show this app.
                        settingsIntent.setData(Uri.parse("package:com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi"));
                        // The result comes back to onActivityResult as request code 50.
                        startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install time, so there is
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // canWrite reflects the user's toggle on the system screen and is checked again in
        // onActivityResult.
        return Settings.System.canWrite(this);
    }

    // track info

    // Called by Audio572896ShoutcastListener with the Shoutcast result, and here for a known bad uri.
    void handleLoadResult(final AudioItem item, final LoadResult shoutcastResult) {
        // Task and pending item are cleared first, so a cancel arriving now doesn't cancel a
        // finished task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Loader callbacks may run off the main thread, so dialog and field updates are posted
            // to the handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // The platform line separator joins every multi-line text, both in the title
                    // and in the Shoutcast section.
                    String nl = System.getProperty("line.separator");

                    // LoadResult.empty() is compared by reference, so only that same object, or
                    // null, counts as no Shoutcast data.
                    if (shoutcastResult == null ||
                            shoutcastResult == LoadResult.empty()) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, the item title gets two line breaks and then the
                        // song. Example: "Show" and "Song" give "Show", a blank line, then "Song".
                        if (shoutcastResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl +
                                    shoutcastResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows as online. The five lines are joined with the
                        // platform line separator.
                        trackInfoShoutcast = getString(
                                shoutcastResult.status != 0 ?
                                        R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastResult.currentListeners,
                                        shoutcastResult.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastResult.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastResult.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        shoutcastResult.bitrate);
                    }

                    // Artist, album and year are blanked on this path, so those sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Each newly loaded result opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog if it already exists, and
                    // onPrepareDialog fills it from the fields set above.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // The track-info callbacks (Audio572896InfoCallback, Audio572896AssetErrorRunnable) fill the fields between
    // resetTrackInfo and scrollTrackInfoToTop.
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void scrollTrackInfoToTop() {
        // Each newly loaded result opens at the top of the dialog.
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfo() {
        // As in handleLoadResult: the finished task and its item are no longer pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    private boolean isNewUrl(String url) {
        // Null is never different, so a live stream with a null uri goes the empty-result path in
        // onPrepareDialog.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info alert, 3 the indeterminate
     * getting-track-info spinner. Later showDialog calls reuse them until removeDialog discards
     * them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {

            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can fill it
                // and read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation doesn't
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // The spinner can be cancelled with back, and the listener below turns that into a
                // cancelled lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also cancels the loader, so handleLoadResult doesn't
                        // open the info dialog afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the spinner, so the next showDialog(3) builds it
                            // afresh.
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Called on every showDialog. For 2 it copies the track-info fields into the view. For 3 it
     * starts the loader that fits pendingTrackInfoItem, which makes opening the spinner the
     * trigger for each lookup.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // Fields are filled only while the flag is set; a dialog prepared after dismissal
                // stays as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty title falls back to the track_has_no_title text rather than hiding
                    // the row.
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    //ARTIST
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, Shoutcast, description) is hidden
                    // entirely when its text is null or empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(android.view.View.GONE);
                        }
                    }
                    //ALBUM
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(android.view.View.GONE);
                        }
                    }
                    //YEAR
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(android.view.View.GONE);
                        }
                    }
                    //SHOUTCAST
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(android.view.View.GONE);
                        }
                    }
                    //DESCRIPTION
                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(android.view.View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text is laid out. The
                                // saved offset is applied only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(android.view.View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // start loading the track information
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams go to the Shoutcast loader, unless their uri equals
                    // `lastFailedUrl`. In that case the dialog opens at once with an empty result.
                    if (item.type.isLiveStream()) {
                        // live streams are queried through the Shoutcast loader
                        if (isNewUrl(item.uri)) {
                            // Reassigning the same item keeps it pending while the loader runs.
                            pendingTrackInfoItem = item;
                            // The listener holds the item and passes it back along with the
                            // result.
                            ShoutcastInfoLoader loader = new ShoutcastInfoLoader(new Audio572896ShoutcastListener(this, item));
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        } else {
                            handleLoadResult(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // One callback instance serves both the asset task and the stream task.
                        Audio572896InfoCallback callback = new Audio572896InfoCallback(this, item);
                        // Assets are opened through the playlist's asset folder. For example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or null
                        // folder uses the uri alone.
                        if (item.isAsset()) {
                            // AssetInfoTask gets a file descriptor that is opened here on the main
                            // thread.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // A dialog restored before the playlist has loaded takes the
                                // folder that this screen's playlists have.
                                String audioFolder = playlist != null ? playlist.folder :
                                        "Audio572896/playlist_4";
                                String path = audioFolder != null && !"".equals(audioFolder) ?
                                        audioFolder + "/" + uri : uri;

                                // openFd throws for a missing asset and for one stored compressed,
                                // both of which land in the catch below.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // The error runnable is posted rather than run inline, so the
                                    // dialog change happens after prepare returns.
                                    handler.post(new Audio572896AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            // Non-asset items, local or remote, are read by uri through
                            // StreamInfoTask.
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing is pending, for example after a cancel, so the spinner is removed and
                    // the failure reported. The removal is posted rather than run during prepare.
                    if (handler != null) {
                        handler.post(new Audio572896InfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the write-settings screen. If access was granted, the pending request is
            // retried through setAsSound, which may still ask for storage permission. If not, it
            // is dropped.
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set, because a cancel or an earlier result may
                    // already have cleared them.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Devices reporting PHONE_TYPE_NONE get no ringtone entry, and setRingtone refuses that type
     * for them.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having telephony.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks only the mounted state, not free space or write permission.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Validates the row and hands it to SetRingtoneService together with the playlist folder and
     * the RingtoneManager type; every failure ends in a long toast. The receiver registered in
     * onStart listens for the service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem item;

        // Setting any sound type requires mounted external storage.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index gives null and the could-not-get-item toast.
                item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    // Live streams can't become sounds; the toast names the requested type, for
                    // example the alarm-sound label for TYPE_ALARM.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() ||
                        ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Error, there is no playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Unable to set ringtone or notification; could not find the external storage.
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are valid; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                        "Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Formats one item for sharing: the title with optional details and, for remote items, the
     * uri; an untitled item falls back to its uri. Example: a remote item titled "T" with album
     * "B" and uri "u" gives "T (B) u" inside listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses list only the non-empty fields. Example: title "T",
                // artist "A", year "Y" give "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri appended.
                text = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item without a title is shared by its uri alone.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the `listening_to` string, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service isn't bound or the name is null or empty.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Puts the seek bar and time text back to zero after playback stops.
     */
    private void resetProgress() {
        // The seek bar may have been cleared in onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // setCurrentTime caches the time view as a side effect.
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service still holds the activity's current playlist object, index
                // remapping is skipped and the new playlist is simply handed over. Remapping only
                // runs when the service has a separate instance.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playlist with different content is left alone. The early return
                    // also skips setPlaylist, so the service keeps playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // item the service reports as current. Otherwise the current item is searched
                    // for in the new playlist, first as an item and then by its uri.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Example: the service plays item X at index 4 of its own copy, but
                            // the reloaded list has X at index 2; indexOf finds 2 and the new list
                            // becomes current there.
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new playlist, leaves the new
                    // playlist's current track unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied whenever the service has a playlist, so list rows
                // show the service's real state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no playlist in the service, this hands the new one over without any index
            // mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into screen updates. LOADED and EXPANDED both swap
     * in the manager's current playlist, reapply the saved modes, sync the player and rebuild the
     * adapter. NOT_LOADED falls back to an expand, and ERROR matters only for failed expands.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            String action;
            String statusString;
            PlaylistStatus status;

            action = intent.getAction();
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This has to be worked out before `playlist` is replaced below. After the swap,
                // the service would be compared against the newly loaded list rather than the one
                // it was playing. A service with no playlist counts as playing this one.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                                playlist));

                // The modes come from the saved preferences (or the old playlist) and are applied
                // to the loaded list, so a reload never resets the user's shuffle or repeat
                // choice.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands over the result through its static current playlist, which is
                // read here rather than from the intent.
                loadedPlaylist = Audio572896_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Assigned first, so syncServicePlaylist compares the service against the new
                    // list and its isSameInstance check sees this very object.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    // A freshly loaded playlist is saved straight away; onStop sends no second
                    // save while this one is still running.
                    savePlaylist();

                    // This runs after syncServicePlaylist on purpose. Even if the sync returned
                    // early because the contents differ, a service that was playing the old list
                    // is switched to the new one.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Unlike the EXPANDED branch, a load also refreshes the controls and restarts
                    // the blink for a paused player.
                    updatePlayerUi();

                    if (audioService != null && serviceHoldsPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the saved playlist can't be loaded, the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for PLAYLIST_LOADED: decide before replacing `playlist`.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                                playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio572896_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    // Nothing is saved here because expandPlaylist asks the manager to save after
                    // expanding.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even if the manager has no playlist, so it never keeps running
                // after an expand finishes.
                stopRefreshAnimation();
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                statusString = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws. Only ERROR_EXPANDING has a visible effect: it stops the refresh
                    // spinner.
                    status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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

    private void startRefreshAnimation() {
        // Before the menu exists, the start is only recorded. onCreateOptionsMenu starts the
        // animation later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            // Cleared because the deferred start has now been carried out.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Also drops a start that was still deferred.
        startProgressWhenReady = false;
    }

    /**
     * Handles player broadcasts for state, position, now-playing text and errors, updating the
     * controls and rows. It exists only between onStart and onStop and skips all work unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // screen's player doesn't change these controls.
            if (!serviceHoldsPlaylist()) {
                return;
            }
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra(
                                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.STATE");
                intent.getIntExtra(
                        "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must be present and name a PlayerState constant, otherwise
                // valueOf throws.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the pause button and zeroes the time ready for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            // The service's now-playing text becomes the title as soon as a track
                            // starts preparing.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes everything, which also restarts the once-a-second
                        // progress chain.
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    // Paused shows the play button again and starts blinking the time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are refreshed after every state change so each row shows whether it is
                // playing.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.SEEK_POSITION", 0);
                    // A missing SEEK_POSITION extra gives 0, which resets the bar.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text =
                        intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text while stopped blanks a title
                // that isn't the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() ==
                                AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the whole control strip in line with the service: disabled and zeroed when the
     * service doesn't hold this playlist, otherwise max, position, times, title and play/pause all
     * from the service. The seek listener is installed again on each call.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are reset and disabled unless the service plays this playlist.
            if (audioService == null || !serviceHoldsPlaylist()) {
                // A disabled bar can't be dragged, so no seek reaches a service that plays
                // something else.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Max and progress both come from the service, so they share its position
                    // units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no cached view or it shows nothing
                    // or the placeholder. Error text set by the receiver stays.
                    if (trackTitleView == null || (
                            statusText == null ||
                            statusText.equals(
                                    getString(
                                            R.string.no_track)))) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }

                    // Example: position 95000 with duration 300000 puts the thumb just under a
                    // third of the way along.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                                TimeFormat
                                    .format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress chain only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // player is not prepared
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, and only when this playlist is the one
                // playing. Programmatic setProgress calls don't seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (serviceHoldsPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time text follows the drag even when no seek is sent.
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The buttons follow isPlaying, and setPlayPauseVisible checks the playlist once
                // more.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reloads Audio572896_playlist.json, using `expiration` as the max age in
     * milliseconds.
     */
    private void loadPlaylist(long expiration) {
        Intent intent;

        intent = new Intent(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.LOAD",
                null, this,
                Audio572896_PlaylistManager.class);
        intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
                "Audio572896_playlist.json");
        intent.putExtra(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiration);
        // The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to Audio572896_playlist.json; onStop and the
     * LOADED handler call it.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent(
                "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.Audio572896.PlaylistManager.action.SAVE",
                null, this,
                Audio572896_PlaylistManager.class);
        intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.PlaylistManager.extra.FILENAME",
                "Audio572896_playlist.json");
        // The playlist is handed to the manager before the SAVE request starts.
        Audio572896_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void setPlayPauseVisible(boolean audioServicePlaying) {
        boolean showPause;

        // Pause shows only when the service is playing and is playing this playlist; otherwise
        // play shows.
        showPause = audioServicePlaying && serviceHoldsPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // SHUFFLE keeps the current icon and takes the accent color.
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    // SEQUENTIAL, and any other non-shuffle mode, resets the icon and dims it with
                    // the secondary color.
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS
     * shows the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so rapid taps replace the text instead of queuing
            // messages.
            if (toast == null) {
                // Created once with empty text and LENGTH_SHORT; setText fills it before each
                // show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Caches the total-time view on first use. Unlike the seek bar and title view, onStop doesn't
     * clear it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current time view text. If not yet created, gets the view.
     *
     * @param text
     * the string representing the current time, for example "1:35"
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the track title text. If not yet created, gets the view.
     *
     * @param text
     * the string representing the track title
     */
    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so comparisons and saved state see it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been cached, which setCurrentTime does on its first
     * call.
     */
    private void stopBlink() {
        // Also forces the time visible, so a blink stopped mid-cycle doesn't leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(
                    android.view.View.VISIBLE);
        }
    }

    /**
     * Dispatches the control strip's buttons. Play, pause and stop talk to the service only when
     * it is bound; prev and next fall back to moving the local selection; shuffle and repeat
     * change modes through setShuffleMode and setRepeatMode.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view == null) {
            return;
        }

        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and resumes at its current track,
                // or track 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: with current index 5 the request carries TRACK_INDEX 5; with no
                // playlist it carries 0.
                intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TRACK_INDEX",
                        playlist != null ?
                                playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent even when the service plays another list.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (serviceHoldsPlaylist()) {
                // The service's own previous and next actions move within its playlist, which here
                // is this one.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // When the service isn't playing this playlist, prev and next only move the local
                // selection.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (serviceHoldsPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, showing a toast for the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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

    /**
     * Brings each playlist item's cache state in line with the files on disk and with the player.
     * Runs off the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set by cacheConnection before execute; every step reads the playlist and both services
         * through it.
         */
        Audio572896 activity;

        @Override
        protected final void onPostExecute(Boolean itemChanged) {
            // The list is redrawn only when an item changed and the task wasn't cancelled.
            if (!isCancelled() && itemChanged &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist;
            CacheItem.CacheState status;
            boolean allowOfflineUse;
            boolean allowDownload;
            boolean isPlayingActivity;
            boolean isCurrentFile;
            boolean itemChanged;
            String audioPath;
            CacheItem cacheItem;
            AudioItem audioItem;
            AudioItem currentItem;

            playlist = activity.playlist;
            itemChanged = false;
            // No work happens without both a playlist and a bound cache service; the result is
            // then false and nothing is redrawn.
            if (playlist != null && activity.cacheService != null) {
                // Both connectivity checks are read once, so every item in one run uses the same
                // values.
                allowOfflineUse = ConnectivityUtil.isOfflineUseAllowed();

                allowDownload = ConnectivityUtil.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Decided once per run, so every item in the loop uses the same answer.
                    isPlayingActivity = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // AudioItem.empty() stands for no current item, so no row matches while the
                    // service plays another list.
                    currentItem = isPlayingActivity ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update the status of every item; stop when the task is cancelled
                    int n = activity.playlist.size();
                    // Cancellation is checked before each item.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        // Rows the playlist can't return are skipped.
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        audioPath = audioItem.uri;
                        isCurrentFile = audioItem.matches(currentItem);

                        // Only tracks the cache knows about are reconciled here; all rows are
                        // still checked for the playing state below.
                        if (activity.cacheService.hasFile(audioPath)) {
                            cacheItem = activity.cacheService.getItem(audioPath);

                            // Bring the cache state in sync with the files on disk.
                            if (cacheItem.pinned) {
                                // A pinned item stays pinned only while offline use is allowed and
                                // its file exists.
                                if (!(allowOfflineUse &&
                                        activity.cachedFileExists(cacheItem.fileName))) {
                                    // Example: with offline use disallowed, every pinned item here
                                    // is unpinned and counts as a change.
                                    activity.cacheService.setPinned(
                                            audioPath, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item becomes pinned when usable offline; otherwise
                                // it goes back to NONE.
                                if (allowOfflineUse &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(
                                            audioPath, true);
                                } else {
                                    activity.cacheService.setStatus(
                                            audioPath,
                                                CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }
                            status = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed. Live
                            // streams and items that can't be downloaded are skipped.
                            if (allowDownload &&
                                    status ==
                                            CacheItem.CacheState.QUEUED) {
                                // download is called directly, since cacheService was checked
                                // non-null at the start of the run.
                                if (audioItem.isRemote() &&
                                        !audioItem.type.isLiveStream()) {
                                    activity.cacheService
                                            .download(
                                                    audioItem.uri);
                                }
                            } else if ((status ==
                                            CacheItem.CacheState.PLAYING ||
                                    status ==
                                            CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingActivity ||
                                            !isCurrentFile)) {
                                // A PLAYING or STREAMING state left on a track that isn't current
                                // is reset to STOPPED.
                                activity.cacheService.setStatus(
                                        audioPath,
                                            CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // reflect the playing or paused state of the current track
                        if (isPlayingActivity &&
                                isCurrentFile) {
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                            audioPath,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(
                                            audioPath,
                                            CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(
                                        audioPath, CacheItem.CacheState.PAUSED);

                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the pinned and downloaded reconciliation runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        audioPath = audioItem.uri;

                        if (activity.cacheService.hasFile(audioPath)) {
                            // Bring the cache state in sync with the files on disk.
                            cacheItem = activity.cacheService.getItem(audioPath);
                            // A valid pinned entry is skipped. An invalid one is unpinned and
                            // counts as a change.
                            if (cacheItem.pinned) {
                                if (allowOfflineUse &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(
                                        audioPath, false);
                            } else {
                                // Unpinned entries are checked only when DOWNLOADED; other states
                                // are left as they are.
                                if (cacheItem.state !=
                                        CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowOfflineUse &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(
                                            audioPath, true);
                                } else {
                                    activity.cacheService.setStatus(
                                            audioPath,
                                                CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a pin change or a DOWNLOADED reset, because of
                            // the continue statements above.
                            itemChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // True when any item's cache state changed, which tells onPostExecute to redraw the
            // list.
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
