/*
 * Drives the Audio218672 screen under Robolectric against real AudioService and AudioCacheService
 * instances, with a local HTTP server that serves the remote M3U from a temporary folder. setUp
 * writes a two-lecture list, routes HTTP through the server by proxy properties, binds both
 * services to their own binders, then opens the screen and calls deliver. deliver pumps the main
 * looper and feeds each started service intent to its handler, so every tap, menu or long-press
 * step is followed by deliver before anything is asserted. Intents for other components collect in
 * started; tearDown undoes the screen, services, properties and server.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/**
 * Runs the jobs of the Audio218672 screen as the launcher opens it. Its playlist names a remote M3U,
 * which Audio218672_PlaylistManager expands; the test's HTTP proxy setting points at the loopback
 * stand-in server that serves it. The intents the screen starts are handed on as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio218672Test {
	private static final String P = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi";
	/**
	 * m3u never writes index 0, since its loop starts at 1; the tests expect TITLES[0] as the
	 * first row ahead of the expanded lectures, so n lectures give n + 1 rows.
	 */
	private static final String[] TITLES = {"Hijrah Itu Indah", "Kajian Subuh", "Kajian Maghrib", "Kajian Isya"};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> started = new ArrayList<Intent>();
	private StubServer server;
	private ServiceController<AudioService> serviceController;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<Audio218672> controller;
	private Audio218672 screen;

	@Before
	public void setUp() throws Exception {
		// Written before the server starts, so the list exists when the screen first asks for it.
		m3u(2);
		this.server = new StubServer(this.folder.getRoot());
		this.server.start();
		// Every plain HTTP request is sent to the local server, whatever host its URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy port is taken from the URL the server reports for its root.
		System.setProperty("http.proxyPort", String.valueOf(new URL(this.server.url("/")).getPort()));
		// An empty list means no host bypasses the proxy.
		System.setProperty("http.nonProxyHosts", "");
		// Every media source reports 60000 ms, so a seek to 30000 lands mid-track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AudioService binds the cache service when it is created.
		this.cacheController = Robolectric.buildService(AudioCacheService.class).create();
		this.cache = this.cacheController.get();
		// The fake binding answers only an intent equal to this one, and hands back the cache
		// service's own binder.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(this.app, AudioCacheService.class),
				new ComponentName(this.app, AudioCacheService.class), this.cache.onBind(null));
		this.serviceController = Robolectric.buildService(AudioService.class).create();
		this.service = this.serviceController.get();
		// Keyed by the START action together with the component, so the screen's bind resolves
		// only if it builds the same intent.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + ".audio.action.START", null, this.app, AudioService.class),
				new ComponentName(this.app, AudioService.class), this.service.onBind(null));
		this.controller = Robolectric.buildActivity(Audio218672.class).setup();
		this.screen = this.controller.get();
		// Lets the launch's start intents reach the service, so the first track is already playing
		// when each test begins.
		deliver();
	}

	@After
	public void tearDown() {
		// The screen leaves the broadcast manager, which outlives the test.
		this.controller.pause().stop().destroy();
		this.serviceController.destroy();
		this.cacheController.destroy();
		// Cleared so later tests in the same JVM do not send requests to the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		this.server.stop();
	}

	/** The remote M3U of the section, with the first n of its lectures. */
	private void m3u(int n) throws Exception {
		StringBuilder list = new StringBuilder("#EXTM3U\n");
		for (int i = 1; i <= n; i++) {
			// Each entry is an EXTINF line with a 60-second length, then a relative file name: n =
			// 2 writes lecture1.mp3 as Kajian Subuh and lecture2.mp3 as Kajian Maghrib.
			list.append("#EXTINF:60,").append(TITLES[i]).append("\nlecture").append(i).append(".mp3\n");
		}
		// Written under the folder handed to the server.
		File file = new File(this.folder.getRoot(), "Audio218672/lectures.m3u");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Hands the started intents to AudioService and the playlist manager; the others are kept in started. */
	private void deliver() {
		Intent intent;
		// Runs already queued messages first, so starts they post are seen by the loop.
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until none are left, since handling one intent can start more, which the idle
		// below lets the loop pick up.
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (AudioService.class.getName().equals(name)) {
				// Passed straight to the service with flags 0 and start id 1, as the system would.
				this.service.onStartCommand(intent, 0, 1);
			} else if (Audio218672_PlaylistManager.class.getName().equals(name)) {
				// The intent service is built, handles this one intent synchronously and is
				// destroyed, so the list is saved before the loop goes on.
				Robolectric.buildIntentService(Audio218672_PlaylistManager.class, intent).create().handleIntent().destroy();
			} else {
				this.started.add(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView)this.screen.findViewById(R.id.recycler);
		// Measured and laid out at a fixed 480 by 1600 so the rows get view holders without a
		// window.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	private View row(int position) {
		// Returns a null holder for a row that was not laid out, which throws here; 1600 pixels
		// are enough for the rows these tests use.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		this.screen.findViewById(id).performClick();
		deliver();
	}

	private void menu(int id) {
		shadowOf(this.screen).clickMenuItem(id);
		deliver();
	}

	/** The row's long-press menu: its groups in order, and the item of the group asked for. */
	private MenuItem longPress(int position, int group, List<Integer> groups) {
		// Collects whatever the row's context-menu handler adds, with no popup shown.
		ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
		row(position).createContextMenu(menu);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
			// When several items share a group, the last one wins.
			if (menu.getItem(i).getGroupId() == group) {
				found = menu.getItem(i);
			}
		}
		return found;
	}

	private String groups(int position) {
		List<Integer> groups = new ArrayList<Integer>();
		// Group 0 is passed only to record the groups; the returned item is ignored.
		longPress(position, 0, groups);
		return groups.toString();
	}

	private void select(int position, int group) {
		// Asserts the screen consumed the item before its started intents are delivered.
		assertTrue(this.screen.onContextItemSelected(longPress(position, group, new ArrayList<Integer>())));
		deliver();
	}

	private Intent lastStarted() {
		// Throws when nothing has been kept in started.
		return this.started.get(this.started.size() - 1);
	}

	/** Opened from the launcher, the manager expands the remote list and saves it; the first track plays; a tap plays its row. */
	@Test
	public void listsTheExpandedTracksAndPlaysTheTappedRow() {
		// Three rows: TITLES[0] ahead of the two lectures from the M3U.
		assertEquals(3, list().getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(TITLES[i], text(row(i), R.id.row_title));
		}
		// SAVED status and the JSON file show the expanded list was kept.
		assertEquals(PlaylistStatus.SAVED, Audio218672_PlaylistManager.readStatus(this.app));
		assertTrue(this.app.getFileStreamPath("Audio218672_playlist.json").exists());
		// A launch plays the first track without any tap.
		assertEquals(TITLES[0], this.service.getCurrentItem().title);
		assertTrue(this.service.isPlaying());

		row(2).performClick();
		deliver();
		assertEquals(TITLES[2], this.service.getCurrentItem().title);
		// The now-playing title follows the tapped row.
		assertEquals(TITLES[2], text(this.screen.getWindow().getDecorView(), R.id.track_title));
	}

	/** Pause, play, next, previous, a drag of the seek bar, shuffle and repeat reach the service. */
	@Test
	public void controlsDriveThePlayer() {
		click(R.id.pause);
		assertTrue(this.service.isPaused());
		click(R.id.play);
		assertTrue(this.service.isPlaying());
		click(R.id.next);
		assertEquals(TITLES[1], this.service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(TITLES[0], this.service.getCurrentItem().title);
		SeekBar seekBar = (SeekBar)this.screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would; 30000 is half of
		// the 60000 ms reported length.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// Allows a second's drift, since the player keeps moving after the seek.
		assertTrue(Math.abs(this.service.getCurrentPosition() - 30000) < 1000);

		click(R.id.indicator_shuffle);
		assertEquals(this.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getPlaylist().shuffleMode);
		// One click of the repeat button gives ONE_TRACK; the menu item then sets ALL_TRACKS
		// directly.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
	}

	/** Share what is playing, go to current track, stop; refresh expands the list again through the manager. */
	@Test
	public void optionsMenuJobs() throws Exception {
		// The share chooser's text names the playing title.
		menu(R.id.share);
		assertEquals(this.app.getString(R.string.listening_to, TITLES[0]), shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		// At this point the screen answers with the no_current_track toast.
		assertEquals(this.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		menu(R.id.stop);
		assertTrue(this.service.isStopped());

		// A ContextMenuBuilder serves as a plain Menu to see what the options menu holds; this
		// remote-playlist screen offers refresh.
		ContextMenuBuilder options = new ContextMenuBuilder(this.screen);
		this.screen.onCreateOptionsMenu(options);
		assertNotNull(options.findItem(R.id.refresh));
		// The list on the server gains a third lecture, so a refresh that fetches it again grows
		// the rows from 3 to 4.
		m3u(3);
		menu(R.id.refresh);
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals(TITLES[3], text(row(3), R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Audio218672_PlaylistManager.readStatus(this.app));
	}

	/** Long-press, track info: the asset's tags fill the dialog. */
	@Test
	public void trackInfoShowsTheTags() throws Exception {
		// Group 6 is track info; it starts the read in the background.
		assertTrue(this.screen.onContextItemSelected(longPress(0, 6, new ArrayList<Integer>())));
		// Blocks until the background read ends; the idle below then runs its completion on the
		// main looper, which opens the dialog.
		this.screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(TITLES[0], text(info, R.id.title_text));
		// These values come from the tags inside the first track's file.
		assertEquals("Ustadz Evie Effendi", text(info, R.id.artist_text));
		assertEquals("Ceramah Pilihan", text(info, R.id.album_text));
		assertEquals("2017", text(info, R.id.year_text));
	}

	/** A restart while an asset's info is read, before the manager has handed the list back, reads it again. */
	@Test
	public void restartWhileTheInfoIsReadReadsItAgain() {
		List<Runnable> reads = new ArrayList<Runnable>();
		// Captures the read instead of running it, so it cannot finish before the restart.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		assertTrue(this.screen.onContextItemSelected(longPress(0, 6, new ArrayList<Integer>())));
		// The old screen is destroyed while its read is still pending.
		this.controller.recreate();
		this.screen = this.controller.get();
		// The host restores the open progress dialog (Robolectric's activity keeps its dialogs out
		// of the saved state, so the test shows it as the host does).
		this.screen.showDialog(3);
		// The held read finishes only now, against the new screen, which must still end up showing
		// the info.
		reads.forEach(Runnable::run);
		deliver();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(TITLES[0], text(info, R.id.title_text));
		assertEquals("Ceramah Pilihan", text(info, R.id.album_text));
	}

	/** Long-press, set as ringtone, notification or alarm sound, through the permission steps; share the track. */
	@Test
	public void setsSoundsAndSharesTheTrack() {
		// Storage is reported as mounted for the sound-setting flow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_DEFAULT leaves WRITE_SETTINGS to the granted permission, so the screen has to ask
		// for it.
		shadowOf((AppOpsManager)this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// Group 1 on row 0 sets the ringtone and first shows a dialog whose positive button leads
		// to the settings screen.
		select(0, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The settings request names this app's package.
		assertEquals("package:" + P, shadowOf(this.screen).getNextStartedActivityForResult().intent.getData().toString());
		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		// Returns from settings with request code 50 once the grant is in place.
		this.screen.onActivityResult(50, 0, null);
		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage permission, request code 1, answered as granted; deliver then keeps the started
		// SetRingtoneService intent.
		this.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		deliver();
		Intent ringtone = lastStarted();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		// The type extra follows the menu group: 1 gives 1, 2 gives 2 and 3 gives 4.
		assertEquals(1, ringtone.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(TITLES[0], ((AudioItem)ringtone.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).title);
		// Row 0's sounds come from the playlist_1 folder of this section.
		assertEquals("Audio218672/playlist_1", ringtone.getStringExtra(P + ".SetRingtoneService.AUDIO_FOLDER"));
		// Both grants are already held, so these go straight to SetRingtoneService.
		select(1, 2);
		assertEquals(2, lastStarted().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
		select(1, 3);
		assertEquals(4, lastStarted().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));

		select(1, 4);
		// a remote lecture is shared with its link
		assertEquals(this.app.getString(R.string.listening_to, TITLES[1] + " " + this.service.getPlaylist().getUri(1)), shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Long-press download entries of a remote lecture: download and play (reloading through the manager), cancel, delete. */
	@Test
	public void downloadEntriesOfTheLongPressMenu() {
		// Row 1 is the first expanded lecture, whose URI is remote.
		String uri = this.service.getPlaylist().getUri(1);
		// Row 0 is playing and gets 16, 17 and 18; the remote row 1 gets 11 and 12 in their place.
		assertEquals("[6, 1, 2, 3, 4, 16, 17, 18]", groups(0));
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 14, 18]", groups(1));

		// Group 11 downloads the lecture and plays it once done.
		select(1, 11);
		Intent download = lastStarted();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(uri, download.getStringExtra(P + ".extra.FROM_URI"));
		// The download carries a play intent, which in turn carries a playlist load intent, so the
		// manager reloads the list before playback starts.
		Intent play = shadowOf((PendingIntent)download.getParcelableExtra(P + ".extra.AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(1, play.getIntExtra(P + ".extra.TRACK_INDEX", -1));
		assertEquals("Audio218672/playlist_1", play.getStringExtra(P + ".extra.PLAYLIST_ID"));
		Intent load = shadowOf((PendingIntent)play.getParcelableExtra(P + ".extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
		assertEquals(P + ".Audio218672.PlaylistManager.action.LOAD", load.getAction());

		// Once the download has started, 13 replaces 11 and 12.
		assertEquals("[6, 1, 2, 3, 4, 13, 14, 18]", groups(1));
		select(1, 13);
		assertEquals(P + ".FileDownloader.action.CANCEL", lastStarted().getAction());
		// Marked downloaded and pinned directly, without a real file.
		this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		this.cache.setPinned(uri, true);
		// A downloaded entry offers 19, which removes it from the cache.
		assertEquals("[6, 1, 2, 3, 4, 19, 14, 18]", groups(1));
		select(1, 19);
		assertFalse(this.cache.isCached(uri));
	}
}
