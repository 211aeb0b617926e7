/*
 * Drives the Audio218682 activity under Robolectric against live AudioService and
 * AudioCacheService instances, whose binders are registered with the shadow application so the
 * screen's binds reach them. Each user action goes through a helper (click, menu, select, or a row
 * tap) and is followed by deliver. deliver idles the main looper, feeds queued AudioService starts
 * into that service's onStartCommand, and keeps every other started intent in started. Assertions
 * then read the service's state and the screen's views, toasts, dialogs and started activities.
 * setUp must register both binders before open builds the activity, and tearDown destroys the
 * activity before the services.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the jobs of the Audio218682 screen as the launcher opens it: bound to AudioService and
 * AudioCacheService, whose started intents the test hands on as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio218682Test {
	/**
	 * Package name used to build the START action, the extra keys of SetRingtoneService intents,
	 * the settings URI and the app-ops entry.
	 */
	private static final String P = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started-service intents that deliver did not pass to AudioService, in start order;
	 * lastStarted reads its tail, and a test compares its size to tell whether a start happened.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	private ServiceController<AudioService> serviceController;
	private ServiceController<AudioCacheService> cacheController;
	/**
	 * Same object whose binder is registered in setUp, so bound calls from the screen and intents
	 * from deliver act on one player.
	 */
	private AudioService service;
	private ActivityController<Audio218682> controller;
	/**
	 * Reassigned by open, so after a restart it refers to the new activity.
	 */
	private Audio218682 screen;
	/**
	 * Indexed by adapter position: titles[i] is the expected title of row i.
	 */
	private String[] titles;

	@Before
	public void setUp() {
		// Every MediaPlayer reports a 60000 ms duration with no preparation delay, which leaves
		// room for the 30000 ms and 20000 ms seeks used below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AudioService binds the cache service when it is created.
		this.cacheController = Robolectric.buildService(AudioCacheService.class).create();
		// Maps an explicit intent for AudioCacheService to the binder of the instance already
		// created, so the bind made while AudioService is created connects to it.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(this.app, AudioCacheService.class),
				new ComponentName(this.app, AudioCacheService.class), this.cacheController.get().onBind(null));
		this.serviceController = Robolectric.buildService(AudioService.class).create();
		this.service = this.serviceController.get();
		// Registered under an intent with the START action and the AudioService component, so the
		// activity's bind receives the binder of this.service instead of a separate instance.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + ".audio.action.START", null, this.app, AudioService.class),
				new ComponentName(this.app, AudioService.class), this.service.onBind(null));
		this.titles = this.app.getResources().getStringArray(R.array.Audio218682_track_titles);
		// Runs last, so both binders are in place when the activity's lifecycle binds.
		open();
	}

	@After
	public void tearDown() {
		// The screen's receivers go with it; LocalBroadcastManager outlives the test.
		this.controller.pause().stop().destroy();
		this.serviceController.destroy();
		this.cacheController.destroy();
	}

	private void open() {
		// setup runs the activity up to resumed; deliver then runs the starts issued during
		// launch, which is how a fresh launch ends with track 0 playing.
		this.controller = Robolectric.buildActivity(Audio218682.class).setup();
		this.screen = this.controller.get();
		deliver();
	}

	/** Hands the intents the screen started to AudioService; the others are kept in started. */
	private void deliver() {
		Intent intent;
		// Idling first makes posted work queue its service starts before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// A delivered intent may post more work that starts further services, so the loop idles
		// after each one and stops only when the queue is empty.
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// Always flags 0 and startId 1.
				this.service.onStartCommand(intent, 0, 1);
			} else {
				// Other targets such as SetRingtoneService are never run; their intents are kept
				// for assertions.
				this.started.add(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView)this.screen.findViewById(R.id.recycler);
		// A RecyclerView creates no holders until measured and laid out; a fixed 480x1600 area is
		// forced, and a position outside it yields a null holder and a NullPointerException here.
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
		// Invokes the options-item handler without opening the toolbar menu, then delivers any
		// starts it caused.
		shadowOf(this.screen).clickMenuItem(id);
		deliver();
	}

	/** The groups of the row's long-press menu, and the item of the group asked for. */
	private MenuItem longPress(int position, int group, List<Integer> groups) {
		ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
		// createContextMenu fills the builder the way a real long press would, so the groups seen
		// match what a user gets.
		row(position).createContextMenu(menu);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++) {
			// Every group is recorded in menu order; found keeps the last item of the asked group
			// and stays null when none matches, as in the calls that pass group 0.
			groups.add(menu.getItem(i).getGroupId());
			if (menu.getItem(i).getGroupId() == group) {
				found = menu.getItem(i);
			}
		}
		return found;
	}

	private void select(int position, int group) {
		// The screen must report that it handled the item.
		assertTrue(this.screen.onContextItemSelected(longPress(position, group, new ArrayList<Integer>())));
		deliver();
	}

	private Intent lastStarted() {
		// Throws when nothing has been started.
		return this.started.get(this.started.size() - 1);
	}

	/** The list shows the section's tracks; a fresh launch plays the first; a tap plays its row. */
	@Test
	public void listsTracksAndPlaysTheTappedRow() {
		for (int i = 0; i < this.titles.length; i++) {
			// Every row must fit within the 1600 px layout for its holder to exist.
			assertEquals(this.titles[i], text(row(i), R.id.row_title));
		}
		// Launch alone, with no tap, leaves the first track current and playing.
		assertEquals(this.titles[0], this.service.getCurrentItem().title);
		assertTrue(this.service.isPlaying());

		row(1).performClick();
		// The tap only issues a start; the service changes track once deliver hands it the intent.
		deliver();
		assertEquals(this.titles[1], this.service.getCurrentItem().title);
		// track_title lives in the activity layout, not in a row, so it is looked up from the
		// decor view.
		assertEquals(this.titles[1], text(this.screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
	}

	/** Pause, play, next, previous and a drag of the seek bar reach the service. */
	@Test
	public void controlsDriveThePlayer() {
		click(R.id.pause);
		assertTrue(this.service.isPaused());
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(this.service.isPlaying());
		// Next from track 0 gives track 1, and prev returns to track 0.
		click(R.id.next);
		assertEquals(this.titles[1], this.service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(this.titles[0], this.service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar)this.screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag does; the progress is compared
		// with the service position in ms, within 500 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, this.service.getCurrentPosition(), 500);
		assertEquals(TimeFormat.format(30000), text(this.screen.getWindow().getDecorView(), R.id.time_current));
	}

	/** Shuffle from the menu and repeat from its button are kept when the screen is opened again. */
	@Test
	public void shuffleAndRepeatAreKeptAfterARestart() {
		menu(R.id.shuffle_mode_on);
		// One press of the repeat button from the starting mode gives ONE_TRACK and the
		// repeating_current_song toast.
		click(R.id.indicator_repeat);
		assertEquals(this.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());

		// Only the activity is rebuilt; the services keep running, so the new screen must read
		// both modes back from them.
		this.controller.pause().stop().destroy();
		open();
		// Pressing shuffle now turns it off, which shows the new screen knew shuffle was on.
		click(R.id.indicator_shuffle);
		assertEquals(this.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		// From ONE_TRACK the repeat button moves to repeating all songs.
		click(R.id.indicator_repeat);
		assertEquals(this.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, this.service.getRepeatMode());
	}

	/** Stop, go to current track, share what is playing; no refresh for a playlist that cannot expand. */
	@Test
	public void optionsMenuJobs() {
		// Shared while track 0 is current, so its title fills the listening_to text.
		menu(R.id.share);
		Intent share = shadowOf(this.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(this.app.getString(R.string.listening_to, this.titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals(this.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Stop is checked last; the screen must then offer play again.
		menu(R.id.stop);
		assertTrue(this.service.isStopped());
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());

		// The toolbar's menu is read directly; it has share but no refresh for this playlist.
		Menu options = ((Toolbar)this.screen.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(options.findItem(R.id.share));
		assertNull(options.findItem(R.id.refresh));
	}

	/** Long-press, track info: the asset's tags fill the dialog. */
	@Test
	public void trackInfoShowsTheTags() throws Exception {
		// Group 6 is track info; get waits for the background tag reading, and idle then runs the
		// main-thread step that shows the dialog.
		assertTrue(this.screen.onContextItemSelected(longPress(0, 6, new ArrayList<Integer>())));
		this.screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(this.titles[0], text(info, R.id.title_text));
		assertEquals("Ustadz Evie Effendi", text(info, R.id.artist_text));
		assertEquals("Kajian Keluarga", text(info, R.id.album_text));
		assertEquals("2018", text(info, R.id.year_text));
		assertEquals(this.app.getResources().getStringArray(R.array.Audio218682_track_descriptions)[0], text(info, R.id.description_text));
	}

	/** A stream whose status page failed (code -1) is not asked again: its info opens at once. */
	@Test
	public void badStatusPageIsNotAskedAgain() {
		// Position 2 is a live stream; onError with code -1 marks its status page as failed before
		// the info is asked for.
		AudioItem live = this.service.getPlaylist().getItem(2);
		new AudioShoutcastListener(this.screen, live).onError(live.uri, -1);
		select(2, 6);
		// No task is started, and the dialog is already showing without any waiting.
		assertNull(this.screen.trackInfoTask);
		assertEquals(this.titles[2], text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
	}

	/** Long-press, set as ringtone, notification or alarm sound, through the permission steps. */
	@Test
	public void setsSoundsAfterThePermissionSteps() {
		// Storage mounted and the write-settings op errored, so the first step sends the user to
		// system settings.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager)this.app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), P, AppOpsManager.MODE_ERRORED);
		// Group 1 on row 1 shows a dialog whose positive button starts the settings screen for a
		// result, with a package URI.
		select(1, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(this.screen).getNextStartedActivityForResult().intent;
		assertEquals("package:" + P, settings.getData().toString());

		// Settings now allowed; returning with request code 50 makes the screen ask for storage
		// permission with request code 1.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), P, AppOpsManager.MODE_ALLOWED);
		this.screen.onActivityResult(50, 0, null);
		assertEquals(1, shadowOf(this.screen).getLastRequestedPermission().requestCode);
		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granting the permission lets the screen start SetRingtoneService, which deliver keeps in
		// started.
		this.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		deliver();
		Intent ringtone = lastStarted();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		// Group 1 gives type 1, row 1's item, and the folder of this playlist.
		assertEquals(1, ringtone.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(this.titles[1], ((AudioItem)ringtone.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio218682/playlist_3", ringtone.getStringExtra(P + ".SetRingtoneService.AUDIO_FOLDER"));

		// Both grants persist, so these go straight to a start: group 2 gives type 2, and group 3
		// gives type 4.
		select(0, 2);
		assertEquals(2, lastStarted().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
		select(0, 3);
		assertEquals(4, lastStarted().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
		// a live stream is refused
		int count = this.started.size();
		// Alarm on the live stream at position 2 starts nothing, so the count is unchanged.
		select(2, 3);
		assertEquals(count, this.started.size());
	}

	/** Long-press, share: the track's title goes out. */
	@Test
	public void sharesTheTrack() {
		// Group 4 on row 1 shares that row's title, not the current track's.
		select(1, 4);
		Intent share = shadowOf(this.screen).getNextStartedActivity();
		assertEquals(this.app.getString(R.string.listening_to, this.titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Long-press entries of groups 11-19: packaged and live tracks have no download entries; pause, play, stop and rewind act on the current row only. */
	@Test
	public void playbackEntriesOfTheLongPressMenu() {
		List<Integer> groups = new ArrayList<Integer>();
		// Group 0 matches nothing, so these calls only list groups: row 1, not current, offers
		// play 14 and rewind 18, and current row 0 offers pause 16, stop 17 and rewind 18.
		longPress(1, 0, groups);
		assertEquals("[6, 1, 2, 3, 4, 14, 18]", groups.toString());
		groups.clear();
		longPress(0, 0, groups);
		assertEquals("[6, 1, 2, 3, 4, 16, 17, 18]", groups.toString());

		// A 20000 ms position makes the rewind to 0 measurable.
		this.service.seekTo(20000);
		select(0, 18);
		assertEquals(0, this.service.getCurrentPosition(), 500);
		select(0, 16);
		assertTrue(this.service.isPaused());
		select(0, 14);
		assertTrue(this.service.isPlaying());
		select(0, 17);
		assertTrue(this.service.isStopped());
		// Play on row 2 makes it the current item.
		select(2, 14);
		assertEquals(this.titles[2], this.service.getCurrentItem().title);
	}
}
