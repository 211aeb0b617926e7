/*
 * Drives the Audio572899 activity in Robolectric against real AudioService and AudioCacheService
 * instances. The test creates both services itself and registers them as the results of the
 * screen's bindService calls. Every helper that acts on the screen ends with deliver, which idles
 * the main looper and replays each service start the screen queued. AudioService starts go to the
 * test's own instance, and all other starts are kept in started for the assertions. Rows are
 * reached by laying out the RecyclerView by hand, and long-press menus by building a
 * ContextMenuBuilder from a row view. setUp must create the cache service before AudioService, and
 * it must call open last.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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

/**
 * Runs the jobs of the Audio572899 screen as the launcher opens it: bound to AudioService and
 * AudioCacheService, whose started intents the test hands on as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio572899Test {
	/**
	 * Package prefix without a trailing dot, so actions and extras are written as P + ".name".
	 */
	private static final String P = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Intents for services other than AudioService, in start order; lastStarted reads the tail of
	 * this list.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	private ServiceController<AudioService> serviceController;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<Audio572899> controller;
	private Audio572899 screen;
	private String[] titles;

	@Before
	public void setUp() {
		// Every media source reports a 60000 ms duration and no preparation delay, so playback
		// starts at once and a seek to 30000 lands inside the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AudioService binds the cache service when it is created.
		this.cacheController = Robolectric.buildService(AudioCacheService.class).create();
		this.cache = this.cacheController.get();
		// Makes bindService for this intent connect straight to the cache instance's binder,
		// instead of to a service Robolectric would build on its own.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(this.app, AudioCacheService.class),
				new ComponentName(this.app, AudioCacheService.class), this.cache.onBind(null));
		this.serviceController = Robolectric.buildService(AudioService.class).create();
		this.service = this.serviceController.get();
		// The intent has to match the one the screen binds with, START action included, or the
		// shadow would not hand back this service's binder.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + ".audio.action.START", null, this.app, AudioService.class),
				new ComponentName(this.app, AudioService.class), this.service.onBind(null));
		// Expected titles come from the same resource array the screen lists, so the assertions
		// follow any change to the track list.
		this.titles = this.app.getResources().getStringArray(R.array.Audio572899_track_titles);
		open();
	}

	@After
	public void tearDown() {
		// The screen leaves the broadcast manager, which outlives the test.
		this.controller.pause().stop().destroy();
		// The services are destroyed after the activity, so its unbinding still reaches live
		// instances.
		this.serviceController.destroy();
		this.cacheController.destroy();
	}

	private void open() {
		// setup runs create, start and resume, after which the screen's bind and start requests
		// are pending on the looper.
		this.controller = Robolectric.buildActivity(Audio572899.class).setup();
		this.screen = this.controller.get();
		deliver();
	}

	/** Hands the intents the screen started to AudioService; the others are kept in started. */
	private void deliver() {
		Intent intent;
		// Idling first lets posted work run, so the service starts it makes are queued before the
		// loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// Flags 0 and start id 1 are passed to the one instance the screen is also bound
				// to, so state seen through the binder and through start intents is the same.
				this.service.onStartCommand(intent, 0, 1);
			} else {
				this.started.add(intent);
			}
			// Handling one start can post work that starts more services, so the looper is idled
			// again before the next read.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView)this.screen.findViewById(R.id.recycler);
		// The list is not attached to a real window, so it is measured and laid out by hand.
		// findViewHolderForAdapterPosition only finds rows that were laid out, and a row beyond
		// the 1600 pixels would give a null holder here.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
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

	/** The groups of the row's long-press menu, and the item of the group asked for. */
	private MenuItem longPress(int position, int group, List<Integer> groups) {
		ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
		// Building the context menu from the row's view runs the screen's menu code for that row
		// without a real long press.
		row(position).createContextMenu(menu);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++) {
			// Every item's group id is recorded in menu order, so the list also shows which
			// entries the row offers and in what order.
			groups.add(menu.getItem(i).getGroupId());
			if (menu.getItem(i).getGroupId() == group) {
				// If several items share the group, the last one is kept; if none matches, null is
				// returned.
				found = menu.getItem(i);
			}
		}
		return found;
	}

	private String groups(int position) {
		List<Integer> groups = new ArrayList<Integer>();
		// Group 0 only fills the parameter; only the recorded group list is used.
		longPress(position, 0, groups);
		return groups.toString();
	}

	private void select(int position, int group) {
		// The assertion requires the screen to report the item as handled.
		assertTrue(this.screen.onContextItemSelected(longPress(position, group, new ArrayList<Integer>())));
		deliver();
	}

	private Intent lastStarted() {
		// Throws if no non-AudioService start has been recorded yet.
		return this.started.get(this.started.size() - 1);
	}

	private int timeVisibility() {
		return this.screen.findViewById(R.id.time_current).getVisibility();
	}

	/** The list shows the section's tracks; a fresh launch plays the first; a tap plays its row. */
	@Test
	public void listsTracksAndPlaysTheTappedRow() {
		for (int i = 0; i < this.titles.length; i++) {
			assertEquals(this.titles[i], text(row(i), R.id.row_title));
		}
		// No row has been tapped yet, so the first track was started by the launch itself.
		assertEquals(this.titles[0], this.service.getCurrentItem().title);
		assertTrue(this.service.isPlaying());

		row(1).performClick();
		deliver();
		assertEquals(this.titles[1], this.service.getCurrentItem().title);
		// The title is read from the decor view, because the now-playing header is outside the
		// list.
		assertEquals(this.titles[1], text(this.screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
	}

	/** Opened again from the launcher while its playlist plays, the screen leaves the playing track alone. */
	@Test
	public void reopeningKeepsThePlayingTrack() {
		row(1).performClick();
		deliver();
		// A full teardown before open gives a fresh activity instance while the service keeps
		// playing, as a relaunch from the launcher would.
		this.controller.pause().stop().destroy();
		open();
		assertEquals(this.titles[1], this.service.getCurrentItem().title);
		assertTrue(this.service.isPlaying());
	}

	/** Pause, play, next, previous and a drag of the seek bar reach the service; the time blinks only while paused. */
	@Test
	public void controlsDriveThePlayer() {
		click(R.id.pause);
		assertTrue(this.service.isPaused());
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int blinked = timeVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// VISIBLE is 0, INVISIBLE 4 and GONE 8, so a sum of 4 only comes from one INVISIBLE and
		// one VISIBLE sample taken 500 ms apart. In other words, the label toggled between the two
		// samples.
		assertEquals(View.INVISIBLE + View.VISIBLE, blinked + timeVisibility());

		click(R.id.play);
		assertTrue(this.service.isPlaying());
		// After 1500 ms of playing the label must still be VISIBLE, so the blinking ends once play
		// resumes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, timeVisibility());
		click(R.id.next);
		assertEquals(this.titles[1], this.service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(this.titles[0], this.service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar)this.screen.findViewById(R.id.seekbar);
		// fromUser true marks the change as the user's own drag, which the screen's listener turns
		// into a seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The 1000 ms tolerance allows for the player moving on after the seek.
		assertTrue(Math.abs(this.service.getCurrentPosition() - 30000) < 1000);
		assertEquals(TimeFormat.format(30000), text(this.screen.getWindow().getDecorView(), R.id.time_current));
	}

	/** Shuffle from the menu and repeat from its button are kept when the screen is opened again. */
	@Test
	public void shuffleAndRepeatAreKeptAfterARestart() {
		menu(R.id.shuffle_mode_on);
		click(R.id.indicator_repeat);
		assertEquals(this.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());

		this.controller.pause().stop().destroy();
		open();
		// Each indicator click moves the mode one step on, so the toasts after reopening show the
		// restored modes. Shuffle switching off proves it was still on, and repeat moving to all
		// songs proves it was still on one track.
		click(R.id.indicator_shuffle);
		assertEquals(this.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(this.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, this.service.getRepeatMode());
	}

	/** Stop, go to current track, share what is playing; no refresh for a playlist that cannot expand. */
	@Test
	public void optionsMenuJobs() {
		menu(R.id.share);
		// The started activity is the ACTION_SEND intent itself, with the playing title in its
		// text.
		Intent share = shadowOf(this.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(this.app.getString(R.string.listening_to, this.titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals(this.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(R.id.stop);
		assertTrue(this.service.isStopped());
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());

		ContextMenuBuilder options = new ContextMenuBuilder(this.screen);
		// A fresh menu is built to inspect which items the screen adds, with the refresh item
		// expected to be absent.
		this.screen.onCreateOptionsMenu(options);
		assertNull(options.findItem(R.id.refresh));
	}

	private void showInfo(int position) throws Exception {
		assertTrue(this.screen.onContextItemSelected(longPress(position, 6, new ArrayList<Integer>())));
		// Waits on the screen's pendingTask, then idles the main looper so work posted back from
		// it runs before the asserts.
		this.screen.pendingTask.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertInfo(Dialog dialog) {
		// All fields are looked up under the dialog's scroll view.
		View info = dialog.findViewById(R.id.scrollview);
		assertEquals(this.titles[0], text(info, R.id.title_text));
		assertEquals("Ustadz Evie Effendi", text(info, R.id.artist_text));
		assertEquals("Nasihat Singkat", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals(this.app.getResources().getStringArray(R.array.Audio572899_track_descriptions)[0], text(info, R.id.description_text));
	}

	/** Long-press, track info: the asset's tags (artist, album, year) fill the dialog. */
	@Test
	public void trackInfoShowsTheTags() throws Exception {
		showInfo(0);
		assertInfo(ShadowDialog.getLatestDialog());
		// pendingItem is null once the dialog has been shown.
		assertNull(this.screen.pendingItem);
	}

	/** A restart while the info dialog is open shows it again with the same info. */
	@Test
	public void restartRestoresTheInfoDialog() throws Exception {
		showInfo(0);
		// recreate keeps the controller but makes a new activity, so screen has to be read again.
		this.controller.recreate();
		this.screen = this.controller.get();
		deliver();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertInfo(dialog);
	}

	/** Long-press, set as ringtone, notification or alarm sound, through the permission steps. */
	@Test
	public void setsSoundsAfterThePermissionSteps() {
		// Mounted external storage is set so the flow does not stop early for lack of storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writing settings is left to the user's grant (the app op at its default).
		shadowOf((AppOpsManager)this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// Group 1 on row 1 opens a dialog whose positive button leads to the settings screen.
		select(1, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The settings screen is started for a result, with the app's own package as its data.
		Intent settings = shadowOf(this.screen).getNextStartedActivityForResult().intent;
		assertEquals("package:" + P, settings.getData().toString());

		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		// Simulates the return from settings after the grant; the screen then asks for the storage
		// permission with request code 1.
		this.screen.onActivityResult(50, 0, null);
		assertEquals(1, shadowOf(this.screen).getLastRequestedPermission().requestCode);
		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// With both grants in place the screen starts SetRingtoneService, which deliver keeps in
		// started.
		deliver();
		Intent ringtone = lastStarted();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals(1, ringtone.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(this.titles[1], ((AudioItem)ringtone.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio572899/playlist_5", ringtone.getStringExtra(P + ".SetRingtoneService.AUDIO_FOLDER"));

		// With the grants already given, later selections start the service directly; groups 1, 2
		// and 3 give ringtone types 1, 2 and 4.
		select(0, 2);
		assertEquals(2, lastStarted().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
		select(0, 3);
		assertEquals(4, lastStarted().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
	}

	/** Long-press, share: the track's title goes out. */
	@Test
	public void sharesTheTrack() {
		select(1, 4);
		Intent share = shadowOf(this.screen).getNextStartedActivity();
		assertEquals(this.app.getString(R.string.listening_to, this.titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Long-press download entries of a remote track follow its cache state: download, cancel, delete. */
	@Test
	public void downloadEntriesOfTheLongPressMenu() throws Exception {
		String uri = this.app.getResources().getStringArray(R.array.Audio572899_track_files)[2];
		// Row 1 offers no download entries, while row 2, whose file uri is read above, adds groups
		// 11 and 12.
		assertEquals("[6, 1, 2, 3, 4, 14, 18]", groups(1));
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 14, 18]", groups(2));

		select(2, 11);
		Intent download = lastStarted();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(uri, download.getStringExtra(P + ".extra.FROM_URI"));
		assertTrue(download.getBooleanExtra(P + ".extra.AUTOPLAY", false));
		// The autoplay PendingIntent wraps the intent that will play the row, and its TRACK_INDEX
		// 2 is the row's position.
		Intent play = shadowOf((PendingIntent)download.getParcelableExtra(P + ".extra.AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(2, play.getIntExtra(P + ".extra.TRACK_INDEX", -1));

		// While the download is pending, group 13 takes the place of 11 and 12.
		assertEquals("[6, 1, 2, 3, 4, 13, 14, 18]", groups(2));
		select(2, 13);
		assertEquals(P + ".FileDownloader.action.CANCEL", lastStarted().getAction());

		// The state is set directly on the bound cache service, as a finished and pinned download
		// would leave it.
		this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		this.cache.setPinned(uri, true);
		// A downloaded, pinned track offers group 19 in place of the download entries.
		assertEquals("[6, 1, 2, 3, 4, 19, 14, 18]", groups(2));
		select(2, 19);
		assertFalse(this.cache.isCached(uri));
	}

	/** Each start binds the cache service and runs the cache sync: a download whose file is gone is dropped. */
	@Test
	public void cacheSyncRunsWhenTheCacheServiceIsBound() {
		String uri = this.app.getResources().getStringArray(R.array.Audio572899_track_files)[2];
		this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		// AsyncTasks now run inline on the calling thread, so the sync completes during the
		// restart below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Stopping and starting again replays the screen's onStart, which binds the cache service
		// and runs the sync.
		this.controller.pause().stop().start().resume();
		deliver();
		// No file was ever written for this uri, so the sync moves the DOWNLOADED entry back to
		// NONE.
		assertEquals(CacheItem.CacheState.NONE, this.cache.getItem(uri).state);
	}

	/** Long-press play, pause, stop and rewind act on the current row only. */
	@Test
	public void playbackEntriesOfTheLongPressMenu() {
		// Row 0 is the playing track, and it alone also offers groups 16 and 17.
		assertEquals("[6, 1, 2, 3, 4, 16, 17, 18]", groups(0));
		// Seeking to 20000 first makes the rewind to under 1000 distinguishable from the start
		// position.
		this.service.seekTo(20000);
		select(0, 18);
		assertTrue(this.service.getCurrentPosition() < 1000);
		select(0, 16);
		assertTrue(this.service.isPaused());
		select(0, 14);
		assertTrue(this.service.isPlaying());
		select(0, 17);
		assertTrue(this.service.isStopped());
		// Group 14 on another row switches playback to that row's track.
		select(1, 14);
		assertEquals(this.titles[1], this.service.getCurrentItem().title);
	}
}
