/*
 * Drives AudioService end to end under Robolectric. setUp registers a local receiver for the
 * service's broadcasts, maps the AudioCacheService binding, and creates the service with a START
 * intent; remote tracks are served from a StubServer rooted in a temporary folder. Each test hands
 * over a playlist as a screen would, sends actions through onStartCommand, and advances the main
 * looper with idle so that preparing, progress and completion happen in simulated time. Results
 * come from the service's getters and from broadcasts(), which drains what was received, so a test
 * calls it once to discard older broadcasts before the step it checks.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;

/**
 * Drives AudioService as the screens do: bound with START, handed a playlist, sent the actions it
 * names, followed through its local broadcasts. The shadow MediaPlayer stands in for the player.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package-name prefix shared by every action, extra and broadcast name the service uses.
	 */
	private static final String P = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver registered in setUp and emptied by broadcasts().
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private StubServer server;
	private ServiceController<AudioService> controller;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService service;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		this.server = new StubServer(this.folder.getRoot());
		this.server.start();
		// One filter collects all five broadcasts the tests inspect: STATE_CHANGED plus the four
		// added in the loop.
		IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
		for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + ".broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				AudioServiceTest.this.received.add(intent);
			}
		}, filter);
		Intent start = new Intent(P + ".audio.action.START", null, this.context, AudioService.class);
		start.putExtra(P + ".extra.PLAYER_TYPE", 0);
		// The service binds AudioCacheService when it is created.
		this.cacheController = Robolectric.buildService(AudioCacheService.class).create();
		this.cache = this.cacheController.get();
		// Maps any bind to AudioCacheService onto the binder of the cache created just above. This
		// must happen before AudioService is created, since it binds at creation.
		shadowOf(this.context).setComponentNameAndServiceForBindServiceForIntent(new Intent(this.context, AudioCacheService.class),
				new ComponentName(this.context, AudioCacheService.class), this.cache.onBind(null));
		this.controller = Robolectric.buildService(AudioService.class, start).create();
		// The binder returned by onBind carries the running service in its service field; the
		// tests call that instance directly.
		this.service = (AudioService)((ServiceBinder)this.controller.get().onBind(start)).service.get();
		// Runs whatever creation posted, then forgets the starts made during setup, so a test that
		// checks getNextStartedService sees only its own.
		idle(0);
		shadowOf(this.context).clearStartedServices();
	}

	@After
	public void tearDown() {
		this.controller.destroy();
		this.cacheController.destroy();
		this.server.stop();
	}

	/** Remote tracks "Track i" of (i + 1) * 10 s each. */
	private Playlist playlist(String id, int n) {
		String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = this.server.url(id + "/t" + i + ".mp3");
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "FILE";
			// Registers each URL so that preparing it succeeds with a duration of (i + 1) * 10000
			// ms. Track 1, for example, lasts 20000 ms, which the first test reads back through
			// getDuration.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo((i + 1) * 10000, 0));
		}
		Playlist.Builder builder = new Playlist.Builder(id, null).addTracks(files, titles, descriptions, types);
		// This class name is what the playing notification opens, as the first test checks.
		builder.className = P + ".Audio218682";
		return builder.build();
	}

	/** The hand-over every screen does before it sends play. */
	private void hand(Playlist playlist) {
		this.service.setPlaylist(playlist);
		// Resetting the retry count to zero lets aFailingTrackIsRetriedThenReported see every
		// attempt from the start.
		this.service.retryCount = 0;
		this.service.setPlayWhenReady(false);
	}

	/**
	 * Calls onStartCommand directly instead of starting the service, then idles once so that work
	 * posted by the command has run before the caller looks. A null trackIndex leaves the
	 * TRACK_INDEX extra off.
	 */
	private void send(String action, Integer trackIndex) {
		Intent intent = new Intent(action, null, this.context, this.service.getClass());
		if (trackIndex != null) {
			intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex.intValue());
		}
		this.service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	/**
	 * Advances the main looper's clock by millis and runs everything that falls due; idle(0) runs
	 * only what is already due. Playback position and track completion move only through these
	 * calls.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts since the last call, as "ACTION" or "ACTION=extra". */
	private List<String> broadcasts() {
		List<String> list = new ArrayList<String>();
		for (Intent intent : this.received) {
			// Strips the prefix, so STATE_CHANGED carrying STATE Playing becomes
			// "STATE_CHANGED=Playing"; an intent with several of the listed extras gets them
			// appended in the array's order.
			String name = intent.getAction().substring((P + ".broadcast.").length());
			for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE", "SEEK_POSITION"}) {
				if (intent.hasExtra(P + ".extra." + extra)) {
					name += "=" + intent.getExtras().get(P + ".extra." + extra);
				}
			}
			list.add(name);
		}
		this.received.clear();
		return list;
	}

	@Test
	public void playsTrackNOfTheHandedPlaylist() {
		Playlist playlist = playlist("test/one", 3);
		hand(playlist);
		send(this.service.getPlayAction(), 1);

		// The order matters: the track change and its text come before Preparing, and Playing
		// comes last.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Track 1", "STATE_CHANGED=Preparing",
				"STATE_CHANGED=Playing"), broadcasts());
		assertSame(playlist.getItem(1), this.service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(this.service.isPlaying() && this.service.isPrepared() && this.service.isStreaming());
		assertEquals(20000, this.service.getDuration());
		assertEquals("Track 1", this.service.getNowPlayingText());
		// While playing, a notification opens the playlist's screen, marked as coming from it.
		Notification notification = shadowOf(this.controller.get()).getLastForegroundNotification();
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + ".Audio218682", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausesAndResumesWhereItWas() {
		hand(playlist("test/one", 2));
		send(this.service.getPlayAction(), 0);
		// The track plays 3000 ms, is paused, and then 2000 ms more pass; the position must still
		// read 3000, so a paused player does not advance.
		idle(3000);
		send(this.service.getPauseAction(), null);
		idle(2000);
		assertTrue(this.service.isPaused());
		assertEquals(3000, this.service.getCurrentPosition());
		broadcasts();

		// The play button sends the playlist's current track: the paused track goes on.
		send(this.service.getPlayAction(), 0);
		idle(1000);
		// Only a Playing state is broadcast, with no TRACK_CHANGED or Preparing, so the paused
		// track was resumed and not reloaded; 1000 ms later it reads 4000.
		assertEquals(Arrays.asList("STATE_CHANGED=Playing"), broadcasts());
		assertEquals(4000, this.service.getCurrentPosition());
	}

	/** A remote track that the cache holds plays from its downloaded file, not over the network. */
	@Test
	public void aDownloadedTrackPlaysFromItsFile() throws IOException {
		Playlist playlist = playlist("test/one", 1);
		String uri = playlist.getUri(0);
		// The entry as a finished download leaves it: a file under its name, pinned by the screens' sync.
		this.cache.setCurrentFile("audio_cache.dat");
		// Maps the track's URL to the file name t0.mp3 in the cache map named audio_cache.dat,
		// which the service then resolves through getFilePath.
		AudioCacheService.getMap("audio_cache.dat").setFileName(uri, "t0.mp3");
		this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		this.cache.setPinned(uri, true);
		File file = new File(this.cache.getFilePath(uri));
		file.getParentFile().mkdirs();
		// One byte is enough, since the provider set next answers for any source.
		Files.write(file.toPath(), new byte[] {1});
		List<DataSource> sources = new ArrayList<DataSource>();
		// Records every data source the player is given; the assertion then shows that the only
		// source was the local file path, not the URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(10000, 0);
		});
		hand(playlist);
		send(this.service.getPlayAction(), 0);

		assertEquals(Arrays.asList(DataSource.toDataSource(file.getPath())), sources);
		assertTrue(this.service.isPlaying());
		assertFalse(this.service.isStreaming());
	}

	/** A track paused and left starts again where it was, and from the start after the screen's Rewind of its row. */
	@Test
	public void aLeftTrackStartsWhereItWasPaused() {
		Playlist playlist = playlist("test/one", 2);
		hand(playlist);
		send(this.service.getPlayAction(), 0);
		idle(3000);
		send(this.service.getPauseAction(), null);
		// Leaving track 0 at 3000 ms for track 1 and coming back must restore 3000, the position
		// saved when it was left.
		send(this.service.getPlayAction(), 1);
		send(this.service.getPlayAction(), 0);
		assertEquals(3000, this.service.getCurrentPosition());

		send(this.service.getPlayAction(), 1);
		// Long-press Rewind on a row that is not playing resets the row's saved position.
		this.cache.setProgress(playlist.getUri(0), 0);
		send(this.service.getPlayAction(), 0);
		// After the saved progress is set to 0, track 0 starts from 0 instead of 3000.
		assertEquals(0, this.service.getCurrentPosition());
	}

	@Test
	public void stopEndsPlayback() {
		hand(playlist("test/one", 2));
		send(this.service.getPlayAction(), 0);
		broadcasts();
		send(this.service.getStopAction(), null);

		assertEquals(Arrays.asList("STATE_CHANGED=Stopped"), broadcasts());
		assertTrue(this.service.isStopped());
		assertFalse(this.service.isPrepared());
		// Both getters return -1 once no track is prepared.
		assertEquals(-1, this.service.getCurrentPosition());
		assertEquals(-1, this.service.getDuration());
		assertTrue(shadowOf(this.controller.get()).isForegroundStopped() && shadowOf(this.controller.get()).getNotificationShouldRemoved());
	}

	@Test
	public void nextPreviousAndCompletionFollowTheRepeatMode() {
		Playlist playlist = playlist("test/one", 3);
		hand(playlist);
		this.service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(this.service.getPlayAction(), 1);
		// From track 1, next reaches track 2, which lasts 30000 ms, so idling 30000 plays it to
		// its end.
		send(this.service.getNextAction(), null);
		assertSame(playlist.getItem(2), this.service.getCurrentItem());
		// Under OFF the last track ends playback.
		idle(30000);
		assertTrue(this.service.isStopped());
		// Previous and next move in a ring, whatever the mode.
		send(this.service.getPlayAction(), 0);
		// From track 0, previous wraps to track 2 and next then wraps back to track 0.
		send(this.service.getPreviousAction(), null);
		assertSame(playlist.getItem(2), this.service.getCurrentItem());
		send(this.service.getNextAction(), null);
		assertSame(playlist.getItem(0), this.service.getCurrentItem());
		assertTrue(this.service.isPlaying());

		// ONE_TRACK plays the finished track again, yet next still moves on.
		this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		broadcasts();
		// Track 0 lasts 10000 ms. Under ONE_TRACK its completion loads the same track again, which
		// the full TRACK_CHANGED-to-Playing sequence shows.
		idle(10000);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Track 0", "STATE_CHANGED=Preparing",
				"STATE_CHANGED=Playing"), broadcasts());
		assertSame(playlist.getItem(0), this.service.getCurrentItem());
		send(this.service.getNextAction(), null);
		assertSame(playlist.getItem(1), this.service.getCurrentItem());

		// ALL_TRACKS goes from the last track to the first, OFF from one track to the next.
		this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// setRepeatMode writes through to the repeatMode field of the playlist handed to the
		// service.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// Next from track 1 reaches track 2 (30000 ms); when it ends, ALL_TRACKS wraps to track 0.
		send(this.service.getNextAction(), null);
		idle(30000);
		assertSame(playlist.getItem(0), this.service.getCurrentItem());
		this.service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Track 0 (10000 ms) ends under OFF, and playback moves on to track 1 and keeps playing.
		idle(10000);
		assertSame(playlist.getItem(1), this.service.getCurrentItem());
		assertTrue(this.service.isPlaying());
	}

	@Test
	public void seekMovesThePositionAndTellsIt() {
		hand(playlist("test/one", 2));
		send(this.service.getPlayAction(), 1);
		broadcasts();
		// Track 1 lasts 20000 ms, so 15000 is in range. seekTo is called directly rather than
		// through send, hence the explicit idle.
		this.service.seekTo(15000);
		idle(0);

		assertEquals(Arrays.asList("POSITION_CHANGED=15000"), broadcasts());
		assertEquals(15000, this.service.getCurrentPosition());
	}

	@Test
	public void unknownTrackAndEmptyPlaylistGiveAnError() {
		hand(playlist("test/one", 2));
		// Index 2 is out of range for a two-track playlist.
		send(this.service.getPlayAction(), 2);
		assertEquals(Arrays.asList("ERROR=Could not get the selected track"), broadcasts());

		// A builder with no tracks added gives an empty playlist, which must stop the service with
		// its own error.
		hand(new Playlist.Builder("test/empty", null).build());
		send(this.service.getPlayAction(), 0);
		assertEquals(Arrays.asList("ERROR=No playlist is loaded"), broadcasts());
		assertTrue(this.service.isStopped());
	}

	@Test
	public void aFailingTrackIsRetriedThenReported() {
		Playlist playlist = playlist("test/one", 1);
		// Every prepare of this URL throws, so each attempt fails the same way.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("unreachable"));
		hand(playlist);
		send(this.service.getPlayAction(), 0);

		List<String> states = new ArrayList<String>();
		for (String broadcast : broadcasts()) {
			if (broadcast.startsWith("STATE_CHANGED") || broadcast.startsWith("ERROR")) {
				states.add(broadcast);
			}
		}
		// Four Preparing states, the first attempt followed by the retries, come before the
		// service gives up with Stopped and then the error.
		assertEquals(Arrays.asList("STATE_CHANGED=Preparing", "STATE_CHANGED=Preparing", "STATE_CHANGED=Preparing",
				"STATE_CHANGED=Preparing", "STATE_CHANGED=Stopped", "ERROR=Could not get the selected track"), states);
	}

	/** AudioCacheService fires this PLAY intent (screens' context-menu group 11) once the track is downloaded. */
	private Intent playAfterDownload(String playlistId, int trackIndex, String title) {
		Intent intent = new Intent(P + ".audio.action.PLAY", null, this.context, AudioService.class);
		intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
		intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
		intent.putExtra(P + ".extra.PLAYLIST_ID", playlistId);
		intent.putExtra(P + ".extra.PLAYLIST_MANAGER_PREFIX", Audio218682_PlaylistManager.getActionPrefix());
		intent.putExtra(P + ".extra.TITLE", title);
		Intent load = Audio218682_PlaylistManager.createLoadIntent(this.context, "Audio218682_playlist.json");
		// The load intent goes in as a PendingIntent. When the named playlist is not the one held,
		// the service fires it, which shows up as ACTION_LOAD among the started services.
		intent.putExtra(P + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.context, 1, load, 0));
		return intent;
	}

	@Test
	public void playAfterDownloadLoadsThePlaylistThenPlays() throws InterruptedException {
		// The service holds "test/other", so a play for "test/one" cannot run at once: it starts
		// the manager's load and stays stopped.
		hand(playlist("test/other", 1));
		final Playlist loaded = playlist("test/one", 3);
		this.service.onStartCommand(playAfterDownload("test/one", 1, "Track 1"), 0, 1);
		idle(0);
		assertEquals(Audio218682_PlaylistManager.ACTION_LOAD, shadowOf(this.context).getNextStartedService().getAction());
		assertTrue(this.service.isStopped());

		// The manager hands over the loaded playlist on its worker thread.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
		worker.start();
		worker.join();
		// onPlaylistLoaded is called off the main thread; the idle after join runs what it posted
		// back, after which the service holds the loaded playlist and plays its track 1.
		idle(0);
		assertSame(loaded, this.service.getPlaylist());
		assertSame(loaded.getItem(1), this.service.getCurrentItem());
		assertTrue(this.service.isPlaying());

		// When the manager cannot load the playlist, the play request ends in an error.
		this.service.onStartCommand(playAfterDownload("test/gone", 0, "Track 0"), 0, 2);
		// Sends by hand the not-loaded broadcast the manager would send for "test/gone"; the
		// service must report the error and keep the playlist it already holds.
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(
				new Intent(Audio218682_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		idle(0);
		assertTrue(broadcasts().contains("ERROR=No playlist is loaded"));
		assertSame(loaded, this.service.getPlaylist());
	}
}
