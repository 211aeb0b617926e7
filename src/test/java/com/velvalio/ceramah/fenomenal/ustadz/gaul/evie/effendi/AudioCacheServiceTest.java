/*
 * Tests AudioCacheService against a local StubServer that serves files from a temporary folder. A
 * LocalBroadcastManager receiver records every broadcast the cache and the downloader send.
 * pumpUntil does the system's part: it feeds AudioCacheService starts to the bound instance,
 * builds and runs any other service of the package on demand, and keeps AudioService starts in
 * otherStarts. It also destroys a helper once that helper calls stopSelf with the id of its latest
 * start. bind, restart and clearRegistry model a process that starts, ends and starts again, since
 * the service keeps its maps in a static field. One counter gives every start a distinct, rising
 * id.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.StubServer;

/**
 * The cache service driven as the screens drive it: bound, pointed at "audio_cache.dat" with the
 * section file merged in, then sent DOWNLOAD and DELETE intents or called directly. The test does
 * the host's part: it starts the services that the code starts and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Unlike the screen test, this prefix ends in a dot, so names are appended directly.
	 */
	private static final String P = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private StubServer server;
	private byte[] trackBytes;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private int startId;
	/**
	 * Helper services currently alive, keyed by class name; settle waits for this map to become
	 * empty.
	 */
	private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
	/** Services started that the test does not run, such as the PLAY intent for AudioService. */
	private final List<Intent> otherStarts = new ArrayList<>();
	/**
	 * The start id each helper last received; only a stopSelf with this id counts as the helper
	 * finishing.
	 */
	private final Map<String, Integer> helperStartIds = new HashMap<>();
	/**
	 * Every recorded broadcast in arrival order; count and last search it by action.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		this.app = RuntimeEnvironment.getApplication();
		clearRegistry();
		// 8 << 20 gives an 8388608-byte track, and seed 1 makes its bytes the same on every run,
		// so the downloaded copy can be compared byte for byte.
		this.trackBytes = new byte[8 << 20];
		new Random(1).nextBytes(this.trackBytes);
		Files.write(new File(this.folder.getRoot(), "track1.mp3").toPath(), this.trackBytes);
		// track2 holds the first 1000 bytes of the same data, for tests that just need a finished
		// download.
		Files.write(new File(this.folder.getRoot(), "track2.mp3").toPath(), Arrays.copyOf(this.trackBytes, 1000));
		this.server = new StubServer(this.folder.getRoot());
		this.server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS"}) {
			filter.addAction(P + action);
		}
		// Adding the default category lets broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test's application: receivers must not leak into the next test.
		if (this.service != null) {
			this.controller.destroy();
		}
		LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
		this.server.stop();
		clearRegistry();
	}

	/** The map registry is static: clearing it stands for the end of the app's process. */
	private static void clearRegistry() {
		try {
			Field field = AudioCacheService.class.getDeclaredField("audioCacheMaps");
			field.setAccessible(true);
			// The field is static, so the target object is null.
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts and binds the service as a screen's onStart and onServiceConnected do, and waits for both index loads. */
	private AudioCacheService bind() {
		Intent start = new Intent(P + "AudioCache.action.START", null, this.app, AudioCacheService.class);
		this.controller = Robolectric.buildService(AudioCacheService.class, start).create();
		// The service instance is taken from the binder's service field through get.
		this.service = (AudioCacheService)((ServiceBinder)this.controller.get().onBind(start)).service.get();
		// The current index file is set before the section file is merged into it, the same order
		// the screens use.
		this.service.setCurrentFile("audio_cache.dat");
		this.service.mergeAndDeleteCache("Audio218677_cache.dat");
		this.settle();
		// The first load finds no index file and reports an ERROR; later checks start afresh.
		this.received.clear();
		return this.service;
	}

	private boolean isNotFound(String filename) {
		return this.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + filename, false);
	}

	/** Destroys the service, waits for its save, and binds a new one after the process "ended". */
	private AudioCacheService restart() {
		this.controller.destroy();
		// With service null, AudioCacheService starts are no longer sent to the destroyed
		// controller. They fall into the helper branch and run on a fresh instance until it stops
		// itself.
		this.service = null;
		// Waits until every helper has stopped, so work begun by the destroy is finished before
		// the registry is wiped.
		this.settle();
		clearRegistry();
		return this.bind();
	}

	private void send(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, this.app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		intent.putExtra(P + "extra.AUTOPLAY", autoplay);
		if (autoplayIntent != null) {
			intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// Each start takes the next id of the shared counter.
		this.controller.withIntent(intent).startCommand(0, ++this.startId);
	}

	private int count(String action) {
		int n = 0;
		for (Intent intent : this.received) {
			if (intent.getAction().equals(P + action)) {
				n++;
			}
		}
		return n;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : this.received) {
			if (intent.getAction().equals(P + action)) {
				found = intent;
			}
		}
		return found;
	}

	private Intent await(String action) {
		// Once at least one match exists, await returns the latest one rather than the first.
		this.pumpUntil(() -> this.last(action) != null);
		return this.last(action);
	}

	/** Waits until every helper service the code started has stopped itself. */
	private void settle() {
		this.pumpUntil(this.helpers::isEmpty);
	}

	/**
	 * Runs the services the code started and the main looper until the condition holds (at most
	 * 20 s). A helper service that stopped itself after its last start is destroyed, as the host does.
	 */
	@SuppressWarnings("unchecked")
	private void pumpUntil(java.util.function.BooleanSupplier condition) {
		// 800 rounds with a 25 ms sleep give the 20 s limit; time spent in the loop body comes on
		// top.
		for (int i = 0; i < 800; i++) {
			Intent intent;
			while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				// A cache-service start goes to the bound instance only while one exists.
				if (name.equals(AudioCacheService.class.getName()) && this.service != null) {
					this.controller.withIntent(intent).startCommand(0, ++this.startId);
				} else if (name.startsWith(P) && !name.endsWith(".AudioService")) {
					ServiceController<? extends Service> helper = this.helpers.get(name);
					if (helper == null) {
						try {
							// A helper is created once and reused for later starts until it is
							// destroyed.
							helper = Robolectric.buildService((Class<? extends Service>)Class.forName(name)).create();
						} catch (ClassNotFoundException e) {
							throw new AssertionError(e);
						}
						this.helpers.put(name, helper);
					}
					helper.withIntent(intent).startCommand(0, ++this.startId);
					this.helperStartIds.put(name, this.startId);
				} else {
					this.otherStarts.add(intent);
				}
			}
			for (String name : new ArrayList<>(this.helpers.keySet())) {
				// A stopSelf with an older id means another start came after it, so the helper is
				// kept until it stops with its latest id.
				if (shadowOf(this.helpers.get(name).get()).getStopSelfId() == this.helperStartIds.get(name)) {
					this.helpers.remove(name).destroy();
				}
			}
			// Idling after the starts lets broadcasts and callbacks they posted reach the recorder
			// before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Downloads run on other threads, so real time has to pass between rounds.
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	private void assertNoNotification() {
		NotificationManager notificationManager = (NotificationManager)this.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
	}

	/** Downloads as context-menu case 12 does with the service bound, and waits for the result. */
	private String downloadNow(String path) {
		String uri = this.server.url(path);
		// The count is taken before the call, so an earlier DOWNLOADED broadcast cannot end the
		// wait.
		int done = this.count("AudioCache.broadcast.DOWNLOADED");
		assertTrue(this.service.download(uri));
		this.pumpUntil(() -> this.count("AudioCache.broadcast.DOWNLOADED") > done);
		// Then waits for the downloader and any other helper to stop.
		this.settle();
		return uri;
	}

	@Test
	public void downloadsWithAndWithoutAutoplay() throws Exception {
		this.bind();
		String uri = this.server.url("track1.mp3");
		// Case 11 while unbound: DOWNLOAD with AUTOPLAY and the PLAY PendingIntent for AudioService.
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(this.app, P + "AudioService");
		play.putExtra(P + "extra.TRACK_INDEX", 3);
		this.send("DOWNLOAD", uri, true, PendingIntent.getService(this.app, UniqueIds.next(), play, 0));
		// The foreground notification is checked while the download is still running.
		assertNotNull(shadowOf(this.service).getLastForegroundNotification());
		Intent downloaded = this.await("AudioCache.broadcast.DOWNLOADED");
		this.settle();

		String path = this.service.getFilePath(uri);
		assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(path.startsWith(this.app.getFilesDir().getPath()));
		// The stored file must equal the source byte for byte, and the temporary .part file must
		// be gone.
		assertTrue(Arrays.equals(this.trackBytes, Files.readAllBytes(new File(path).toPath())));
		assertFalse(new File(path + ".part").exists());
		CacheItem item = this.service.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// A download started this way ends up pinned.
		assertTrue(item.pinned);
		Intent progress = this.last("FileDownloader.broadcast.PROGRESS");
		// The last progress broadcast reports the whole size both as total and as done.
		assertEquals(this.trackBytes.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(this.trackBytes.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		// The PLAY intent from the autoplay PendingIntent arrived exactly once as an AudioService
		// start, which pumpUntil records but does not run.
		assertEquals(1, this.otherStarts.size());
		assertEquals(P + "audio.action.PLAY", this.otherStarts.get(0).getAction());
		assertEquals(3, this.otherStarts.get(0).getIntExtra(P + "extra.TRACK_INDEX", 0));
		assertTrue(shadowOf(this.service).isForegroundStopped());
		assertNoNotification();

		// Case 12 while bound: no autoplay, so nothing is played.
		String uri2 = this.downloadNow("track2.mp3");
		assertEquals(1000, new File(this.service.getFilePath(uri2)).length());
		// The second download adds no start to otherStarts, so autoplay stayed off.
		assertEquals(1, this.otherStarts.size());
		// A track already downloaded is not fetched again.
		assertTrue(this.service.startDownload(uri2, false, false, null));
		this.pumpUntil(() -> this.last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
		// After this check the entry's state is READY rather than DOWNLOADED.
		assertEquals(CacheItem.CacheState.READY, this.service.getItem(uri2).state);
		assertNoNotification();
	}

	@Test
	public void cancelsDownload() {
		this.bind();
		String uri = this.server.url("track1.mp3");
		this.send("DOWNLOAD", uri, false, null);
		// Case 13: cancelled while queued, before the downloader has run.
		this.service.cancelDownload(uri);
		// pumpUntil keeps delivering starts until the index shows CANCELLED.
		this.pumpUntil(() -> this.service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
		this.settle();
		assertTrue(shadowOf(this.service).isForegroundStopped());
		assertNull(this.last("AudioCache.broadcast.DOWNLOADED"));
		String path = this.service.getFilePath(uri);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		// Neither the file nor its .part file is left behind, and the index no longer counts the
		// track as cached.
		assertFalse(this.service.isCached(uri));
		assertNoNotification();
	}

	@Test
	public void cancelsDownloadThatTheDownloaderNoLongerHolds() {
		this.bind();
		String uri = this.server.url("track1.mp3");
		this.send("DOWNLOAD", uri, false, null);
		// The downloader's start is lost, as when its process ended: only the index still says QUEUED.
		shadowOf(this.app).clearStartedServices();
		this.service.cancelDownload(uri);
		this.pumpUntil(() -> this.service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
		this.settle();
		// Even with the downloader's start lost, cancelling still ends the foreground state.
		assertTrue(shadowOf(this.service).isForegroundStopped());
	}

	@Test
	public void deletesDownload() {
		this.bind();
		String uri = this.downloadNow("track2.mp3");
		String path = this.service.getFilePath(uri);
		assertTrue(new File(path).exists());
		// Case 19 while unbound: DELETE by intent.
		this.send("DELETE", uri, false, null);
		Intent deleted = this.await("AudioCache.broadcast.DELETED");
		// The DELETED broadcast carries both the uri and the path of the removed file.
		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(this.service.isCached(uri));
		// The entry stays in the index with state READY after deletion.
		assertEquals(CacheItem.CacheState.READY, this.service.getItem(uri).state);
		// Deleting again finds nothing cached.
		assertFalse(this.service.deleteCache(uri));
	}

	@Test
	public void savedPositionIsSetResetAndKept() {
		String uri = this.server.url("track2.mp3");
		this.bind().setProgress(uri, 42000);
		// restart destroys the service, clears the static registry and binds again, so 42000 can
		// only come from the saved index file.
		assertEquals(42000, this.restart().getItem(uri).progress);
		// Case 18: the stored position is reset to 0, which is saved as well.
		this.service.setProgress(uri, 0);
		assertEquals(0, this.restart().getItem(uri).progress);
	}

	@Test
	public void indexSurvivesRestart() {
		this.bind();
		String uri = this.downloadNow("track2.mp3");
		String path = this.service.getFilePath(uri);
		AudioCacheService restarted = this.restart();
		assertTrue(restarted.hasFile(uri));
		assertTrue(restarted.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(uri).state);
		// The same path is reported for the uri after the restart.
		assertEquals(path, restarted.getFilePath(uri));
		// The restarted service knows the file and does not download it again.
		assertTrue(restarted.startDownload(uri, false, false, null));
		assertNotNull(this.await("AudioCache.broadcast.ALREADY_IN_CACHE"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() {
		this.bind();
		String uri = this.server.url("track2.mp3");
		assertTrue(this.service.download(uri));
		// The screen moves to another index file before the download finishes.
		this.service.setCurrentFile("other_cache.dat");
		this.await("AudioCache.broadcast.DOWNLOADED");
		this.settle();
		// The finished download does not appear in the index that is now current.
		assertFalse(this.service.hasFile(uri));
		assertNoNotification();
		// restart binds to audio_cache.dat again, where the entry was recorded as pinned and
		// downloaded.
		CacheItem item = this.restart().getItem(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(new File(this.service.getFilePath(uri)).exists());
	}

	/** LOAD_CACHE of an index file other than the current one reads it each time it is asked. */
	@Test
	public void anotherIndexFileLoadsAgain() throws Exception {
		this.bind();
		String uri = this.server.url("lecture9.mp3");
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, this.app, AudioCacheService.class);
		load.putExtra(P + "extra.FILENAME", "other_cache.dat");
		// Two rounds rewrite the file between loads, with progress 1 and then 2. Reading 2 the
		// second time shows the file was loaded again, not served from the map kept earlier.
		for (int progress = 1; progress <= 2; progress++) {
			AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			other.setProgress(uri, progress);
			// openFileOutput writes into the app's files directory, which is where the service
			// looks up index files by name.
			try (DataOutputStream out = new DataOutputStream(this.app.openFileOutput("other_cache.dat", 0))) {
				other.write(out);
			}
			this.controller.withIntent(load).startCommand(0, ++this.startId);
			this.settle();
			// getMap reads the static registry, which holds a map for each loaded file name.
			assertEquals(progress, AudioCacheService.getMap("other_cache.dat").getItem(uri).progress);
		}
	}

	@Test
	public void mergesSectionCacheFile() throws Exception {
		String uri = this.server.url("lecture9.mp3");
		// A section index holding one saved position is written to the file that bind merges.
		AudioCacheMap section = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		section.setProgress(uri, 1234);
		File sectionFile = new File(this.app.getFilesDir(), "Audio218677_cache.dat");
		sectionFile.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(sectionFile))) {
			section.write(out);
		}

		this.bind();
		// The merge deletes the section file when it is done, so the file's disappearance marks
		// the end of the merge.
		this.pumpUntil(() -> !sectionFile.exists());
		assertEquals(1234, this.service.getItem(uri).progress);
		// Afterwards the file is flagged as not found in the service's preferences.
		assertTrue(this.isNotFound("Audio218677_cache.dat"));
		// The merged entry is in the shared index from now on.
		assertEquals(1234, this.restart().getItem(uri).progress);
	}

	@Test
	public void failedDownloadsReportErrors() {
		this.bind();
		// The server answers 404.
		String missing = this.server.url("missing.mp3");
		this.send("DOWNLOAD", missing, false, null);
		Intent error = this.await("AudioCache.broadcast.ERROR");
		assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
		// The error message includes the HTTP status.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, this.service.getItem(missing).state);
		assertFalse(new File(this.service.getFilePath(missing)).exists());
		this.settle();
		assertNoNotification();

		// An HTML page is refused instead of being stored as audio.
		this.server.setShoutcast(10, 64, "x");
		String page = this.server.url("7.html");
		// Earlier broadcasts are cleared so await finds this download's ERROR and not the 404 one.
		this.received.clear();
		this.send("DOWNLOAD", page, false, null);
		assertTrue(this.await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(this.service.getFilePath(page)).exists());
		this.settle();

		// Without a network nothing starts and no notification is left behind.
		ConnectivityManager connectivityManager = (ConnectivityManager)this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the active network.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		// startDownload returns false at once, without starting a download.
		assertFalse(this.service.startDownload(this.server.url("track2.mp3"), false, false, null));
		assertNoNotification();
	}
}
