/*
 * Exercises the five per-section playlist managers as IntentServices under Robolectric. Each
 * intent carries the section's action name and the shared extra names, and run handles it
 * synchronously. The answers are read back as local broadcasts through listen and took, and as
 * each manager's stored status. Every manager keeps its playlist in a slot reached through the set
 * and get method references, so a test puts the template there before EXPAND and reads the result
 * from the same slot. The expand test also checks that an AudioService holding the template ends
 * up holding the expanded playlist.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives the five playlist managers with the intents the screens send, and follows their local
 * broadcasts and stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts carry the section name after P, as in P +
	 * "Audio218677.PlaylistManager.action.LOAD". Extras use the shared X prefix instead.
	 */
	private static final String P = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.";
	private static final String X = P + "PlaylistManager.extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();

	/**
	 * Adds a new receiver on every call without removing earlier ones, so one test can hear
	 * several sections; took drains the list, so each check sees only what arrived since the last
	 * call.
	 */
	private void listen(String section) {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + section + ".PlaylistManager.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				PlaylistManagerTest.this.received.add(intent);
			}
		}, filter);
	}

	/** The broadcasts received since the last call, as their last name part, e.g. "ERROR:CANCELLED_EXPANDING". */
	private List<String> took() {
		// Local broadcasts are delivered on the main looper, so it is idled before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent intent : this.received) {
			String action = intent.getAction();
			String status = intent.getStringExtra(X + "STATUS");
			// Keeps the part after the last dot and appends the STATUS extra when there is one, so
			// an ERROR broadcast with status CANCELLED_EXPANDING becomes
			// "ERROR:CANCELLED_EXPANDING".
			names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
		}
		this.received.clear();
		return names;
	}

	private Intent intent(String section, Class<?> manager, String action, String filename) {
		Intent intent = new Intent(P + section + ".PlaylistManager.action." + action, null, this.context, manager);
		if (filename != null) {
			intent.putExtra(X + "FILENAME", filename);
		}
		return intent;
	}

	/**
	 * Looks up array ids by name: arrays "Audio218677" with kind TITLES gives
	 * "Audio218677_track_titles", and TRACK_TYPES gives "_track_types". A missing array yields id
	 * 0. The file name follows the section, not the arrays, so the save lands under the section's
	 * name.
	 */
	private Intent expandIntent(String section, Class<?> manager, String arrays) {
		Intent intent = intent(section, manager, "EXPAND", section + "_playlist.json");
		for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			String name = arrays + "_track_" + (kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase());
			intent.putExtra(X + kind + "_RES_ID", this.context.getResources().getIdentifier(name, "array", this.context.getPackageName()));
		}
		intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private static <T extends IntentService> void run(Class<T> manager, Intent intent) {
		// Runs onHandleIntent on the calling thread, so the manager's work is done when run
		// returns; only its broadcasts still wait on the looper.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
	}

	/** The track-less playlist that a screen hands to its manager before EXPAND. */
	private static Playlist template(String section, int number) {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.id = section + "/playlist_" + number;
		// The repeat mode is set so the test can check that expansion keeps it.
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.className = P + section;
		return builder.build();
	}

	private <T extends IntentService> void expandAndSave(AudioService service, String section, int number, Class<T> manager,
			String arrays, Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
		listen(section);
		Playlist template = template(section, number);
		set.accept(template);
		// The service gets the very same template object; the later assertSame shows that the
		// manager swaps it for the expanded playlist.
		service.setPlaylist(template);
		run(manager, expandIntent(section, manager, arrays));
		List<String> broadcasts = took();
		assertEquals(section, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		Playlist expanded = get.get();
		assertTrue(expanded.isSameAs(template));
		// The service that held the template now holds the expanded tracks.
		assertSame(section, expanded, service.getPlaylist());
		// The expanded track count must equal the length of the arrays' file list.
		assertEquals(this.context.getResources().getStringArray(this.context.getResources()
				.getIdentifier(arrays + "_track_files", "array", this.context.getPackageName())).length, expanded.size());
		assertEquals(section + "/playlist_" + number, expanded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		assertEquals(PlaylistStatus.SAVED, status.apply(this.context));
		// Saving must leave "<section>_playlist.json" in the app's files directory.
		assertTrue(this.context.getFileStreamPath(section + "_playlist.json").exists());
	}

	@Test
	public void everyManagerExpandsTheScreensTemplateAndSavesIt() {
		// AudioService binds the cache service when it is created.
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(this.context).setComponentNameAndServiceForBindServiceForIntent(new Intent(this.context, AudioCacheService.class),
				new ComponentName(this.context, AudioCacheService.class), cache.get().onBind(null));
		// One service is reused for all five sections, each section replacing the playlist it
		// holds.
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		// Audio218672's own arrays name a remote M3U (PlaylistTest expands one); here it takes
		// another section's arrays so the run needs no network.
		expandAndSave(service, "Audio218672", 1, Audio218672_PlaylistManager.class, "Audio572896",
				Audio218672_PlaylistManager::setLoadedPlaylist, Audio218672_PlaylistManager::getLoadedPlaylist,
				Audio218672_PlaylistManager::readStatus);
		expandAndSave(service, "Audio218677", 2, Audio218677_PlaylistManager.class, "Audio218677",
				Audio218677_PlaylistManager::setCurrentPlaylist, Audio218677_PlaylistManager::getCurrentPlaylist,
				Audio218677_PlaylistManager::getStatus);
		expandAndSave(service, "Audio218682", 3, Audio218682_PlaylistManager.class, "Audio218682",
				Audio218682_PlaylistManager::setCurrentPlaylist, Audio218682_PlaylistManager::getCurrentPlaylist,
				Audio218682_PlaylistManager::getStatus);
		expandAndSave(service, "Audio572896", 4, Audio572896_PlaylistManager.class, "Audio572896",
				Audio572896_PlaylistManager::setCurrentPlaylist, Audio572896_PlaylistManager::getCurrentPlaylist,
				Audio572896_PlaylistManager::readStatus);
		expandAndSave(service, "Audio572899", 5, Audio572899_PlaylistManager.class, "Audio572899",
				Audio572899_PlaylistManager::setCurrentPlaylist, Audio572899_PlaylistManager::getCurrentPlaylist,
				Audio572899_PlaylistManager::readStatus);
		controller.destroy();
		cache.destroy();
	}

	@Test
	public void expandWithoutTemplateReportsErrorExpanding() {
		listen("Audio218682");
		// With no template in the slot, EXPAND has nothing to fill and must end in
		// ERROR_EXPANDING.
		Audio218682_PlaylistManager.setCurrentPlaylist(null);
		run(Audio218682_PlaylistManager.class, expandIntent("Audio218682", Audio218682_PlaylistManager.class, "Audio218682"));
		assertEquals(List.of("ERROR:ERROR_EXPANDING"), took());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio218682_PlaylistManager.getStatus(this.context));
	}

	@Test
	public void savedPlaylistLoadsBackUntilItIsStale() throws Exception {
		String file = "Audio218677_playlist.json";
		listen("Audio218677");
		Playlist.Builder builder = new Playlist.Builder(this.context);
		builder.id = "Audio218677/playlist_2";
		builder = builder.addTracks(this.context, R.array.Audio218677_track_files, R.array.Audio218677_track_titles,
				R.array.Audio218677_track_descriptions, R.array.Audio218677_track_types);
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.className = P + "Audio218677";
		Playlist saved = builder.build();
		// Shuffle mode and current index 2 are set so that the load can be checked to keep order,
		// position and mode.
		saved.setCurrentIndex(2);
		Audio218677_PlaylistManager.setCurrentPlaylist(saved);
		run(Audio218677_PlaylistManager.class, intent("Audio218677", Audio218677_PlaylistManager.class, "SAVE", file));
		assertEquals(List.of("PLAYLIST_SAVED"), took());

		// Emptying the slot first means a loaded playlist can only come from the file.
		Audio218677_PlaylistManager.setCurrentPlaylist(null);
		Intent load = intent("Audio218677", Audio218677_PlaylistManager.class, "LOAD", file);
		// The maximum age is a day's worth of milliseconds, so the file saved just before is
		// fresh.
		load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
		run(Audio218677_PlaylistManager.class, load);
		assertEquals(List.of("PLAYLIST_LOADED"), took());
		assertEquals(PlaylistStatus.FRESH, Audio218677_PlaylistManager.getStatus(this.context));
		Playlist loaded = Audio218677_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(saved) && loaded.hasSameOrder(saved));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(saved.getUri(2), loaded.getUri(2));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Audio218677/playlist_2", loaded.folder);

		// Sleeping 20 ms makes the file older than the 5 ms limit set next.
		Thread.sleep(20);
		load.putExtra(X + "MAX_AGE_MILLISECS", 5L);
		run(Audio218677_PlaylistManager.class, load);
		assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), took());
		// A stale file is not loaded, and the playlist already in the slot stays.
		assertSame(loaded, Audio218677_PlaylistManager.getCurrentPlaylist());
		// The screens' load intent accepts any age.
		run(Audio218677_PlaylistManager.class, Audio218677_PlaylistManager.createLoadIntent(this.context, file));
		assertEquals(List.of("PLAYLIST_LOADED"), took());

		// A file that was never saved is reported as NOT_FOUND rather than as an error.
		run(Audio218677_PlaylistManager.class, intent("Audio218677", Audio218677_PlaylistManager.class, "LOAD", "other.json"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), took());
		run(Audio218677_PlaylistManager.class, intent("Audio218677", Audio218677_PlaylistManager.class, "LOAD", ""));
		assertEquals(List.of("ERROR:ERROR_LOADING"), took());
	}

	/** A cancel that comes before the expansion starts is reported once, and the status stays cancelled. */
	private <T extends IntentService> T cancelThenExpand(String section, int number, Class<T> manager,
			Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
		listen(section);
		Playlist template = template(section, number);
		set.accept(template);
		// create() only builds the manager. The CANCEL given to onStartCommand reaches it before
		// handleIntent runs the EXPAND intent, so the cancel comes before expansion starts.
		IntentServiceController<T> controller = Robolectric.buildIntentService(manager, expandIntent(section, manager, section)).create();
		controller.get().onStartCommand(intent(section, manager, "CANCEL", null), 0, 1);
		controller.handleIntent();
		assertEquals(section, List.of("ERROR:CANCELLED_EXPANDING"), took());
		assertEquals(section, PlaylistStatus.CANCELLED_EXPANDING, status.apply(this.context));
		// The cancelled expansion leaves the template itself in the slot.
		assertSame(section, template, get.get());
		return controller.get();
	}

	@Test
	public void cancelStopsTheExpansionAndLoadThatFollow() {
		cancelThenExpand("Audio218672", 1, Audio218672_PlaylistManager.class,
				Audio218672_PlaylistManager::setLoadedPlaylist, Audio218672_PlaylistManager::getLoadedPlaylist,
				Audio218672_PlaylistManager::readStatus);
		cancelThenExpand("Audio218677", 2, Audio218677_PlaylistManager.class,
				Audio218677_PlaylistManager::setCurrentPlaylist, Audio218677_PlaylistManager::getCurrentPlaylist,
				Audio218677_PlaylistManager::getStatus);
		cancelThenExpand("Audio218682", 3, Audio218682_PlaylistManager.class,
				Audio218682_PlaylistManager::setCurrentPlaylist, Audio218682_PlaylistManager::getCurrentPlaylist,
				Audio218682_PlaylistManager::getStatus);
		cancelThenExpand("Audio572896", 4, Audio572896_PlaylistManager.class,
				Audio572896_PlaylistManager::setCurrentPlaylist, Audio572896_PlaylistManager::getCurrentPlaylist,
				Audio572896_PlaylistManager::readStatus);
		Audio572899_PlaylistManager manager = cancelThenExpand("Audio572899", 5, Audio572899_PlaylistManager.class,
				Audio572899_PlaylistManager::setCurrentPlaylist, Audio572899_PlaylistManager::getCurrentPlaylist,
				Audio572899_PlaylistManager::readStatus);
		// The same manager instance then gets a LOAD straight through onHandleIntent; the earlier
		// cancel stops it too, reported as CANCELLED_LOADING.
		manager.onHandleIntent(intent("Audio572899", Audio572899_PlaylistManager.class, "LOAD", "Audio572899_playlist.json"));
		assertEquals(List.of("ERROR:CANCELLED_LOADING"), took());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio572899_PlaylistManager.readStatus(this.context));
	}

	@Test
	public void busyQueriesReadTheStoredStatus() {
		// With no status stored yet, the query reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio218677_PlaylistManager.getStatus(this.context));
		for (PlaylistStatus status : PlaylistStatus.values()) {
			for (String section : new String[] {"Audio218677", "Audio218682"}) {
				// Writes each status name straight under STATUS in the section's shared
				// preferences, the place the managers read it from, for both sections at once. The
				// queries that follow show that EXPANDING counts as expanding, loading and saving,
				// while LOADING and SAVING count only for their own query.
				this.context.getSharedPreferences(P + section + ".PlaylistManager", Context.MODE_PRIVATE).edit()
						.putString("STATUS", status.name()).commit();
			}
			boolean expanding = status == PlaylistStatus.EXPANDING;
			assertEquals(expanding, Audio218677_PlaylistManager.isExpanding(this.context));
			assertEquals(expanding || status == PlaylistStatus.LOADING, Audio218677_PlaylistManager.isLoading(this.context));
			assertEquals(expanding || status == PlaylistStatus.SAVING, Audio218677_PlaylistManager.isSaving(this.context));
			assertEquals(expanding, Audio218682_PlaylistManager.isExpanding(this.context));
			assertEquals(expanding || status == PlaylistStatus.LOADING, Audio218682_PlaylistManager.isLoadingOrExpanding(this.context));
			assertEquals(expanding || status == PlaylistStatus.SAVING, Audio218682_PlaylistManager.isSavingOrExpanding(this.context));
		}
	}
}
