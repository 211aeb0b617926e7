/*
 * Runs SetRingtoneService directly with the intent a screen sends. MediaStore calls go to a
 * MediaStoreStandIn registered under the MediaStore authority, and every local broadcast action
 * the service sends is recorded. One test checks that an asset track is copied into the public
 * folder of each sound type, inserted with only that type's flag set, and made the default sound.
 * The other checks that a live stream and a missing asset each give an ERROR broadcast and leave
 * no row, default or copy behind.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Package plus class name plus a dot: the prefix of the service's extra keys and broadcast
	 * actions.
	 */
	private static final String P = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.";
	private static final String FOLDER = "Audio218677/playlist_2";

	/** Stand-in for the MediaStore provider: keeps the inserted rows and answers their MIME type. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows are kept in insert order: row n, counted from 1, has id n.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			this.rows.add(values);
			// The id is the row count after adding, so the first insert gets id 1. For example,
			// the third insert returns .../3, and getType reads rows.get(2).
			return ContentUris.withAppendedId(uri, this.rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// An id of 0 or one past the row count makes rows.get throw IndexOutOfBoundsException.
			return this.rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		/**
		 * delete and update report no rows changed and query returns null, so rows only grow.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private MediaStoreStandIn mediaStore;

	@Before
	public void setUp() {
		// Registered under MediaStore.AUTHORITY, so the service's content resolver calls to
		// MediaStore uris reach this instance. The field is kept so its rows can be inspected.
		this.mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Records each broadcast's action in the order it arrives.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SetRingtoneServiceTest.this.broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Sends the service the intent a screen's setAsSound sends. */
	private void setAsSound(AudioItem item, int type) {
		Intent intent = new Intent(this.context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the created service, so the work runs on the test
		// thread and is done when the call returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so broadcasts reach the list only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachSoundTypeSetFromAssetTrack() throws Exception {
		byte[] track;
		// The asset's bytes, to compare with each copy.
		try (InputStream in = this.context.getAssets().open(FOLDER + "/akhlak1.mp3")) {
			track = in.readAllBytes();
		}
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		// The types, folder names and flag columns are parallel arrays. Each pass inserts one row
		// into the same provider, so pass i reads row i, whose id is i + 1.
		for (int i = 0; i < types.length; i++) {
			this.setAsSound(new AudioItem("akhlak1.mp3", "Akhlak", "", StreamType.FILE), types[i]);
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "akhlak1.mp3");
			assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
			ContentValues row = this.mediaStore.rows.get(i);
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			for (int j = 0; j < flags.length; j++) {
				// Only the flag of this pass's type is true. On the alarm pass (i = 2), for
				// example, IS_RINGTONE and IS_NOTIFICATION are false.
				assertEquals(i == j, row.getAsBoolean(flags[j]));
			}
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.context, types[i]);
			// The default sound is the uri that insert returned for this pass's row: the external
			// audio uri with id i + 1.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1).toString(), sound.toString());
			assertEquals(P + "RINGTONE_SET", this.broadcasts.get(i));
		}
	}

	@Test
	public void liveStreamOrMissingTrackRefused() throws Exception {
		// The server holds a real file at the live URL, so the refusal cannot come from a failed
		// download.
		File root = Files.createTempDirectory("stub").toFile();
		Files.write(new File(root, "live").toPath(), new byte[64]);
		StubServer server = new StubServer(root);
		server.start();
		this.setAsSound(new AudioItem(server.url("live"), "Radio", "", StreamType.STREAM), RingtoneManager.TYPE_ALARM);
		// The missing-asset case needs no server, so the server is stopped first.
		server.stop();
		this.setAsSound(new AudioItem("missing.mp3", "Gone", "", StreamType.FILE), RingtoneManager.TYPE_ALARM);
		// Exactly two ERROR actions and no RINGTONE_SET; no row is inserted, no alarm default is
		// set and no copy is written.
		assertEquals(List.of(P + "ERROR", P + "ERROR"), this.broadcasts);
		assertEquals(0, this.mediaStore.rows.size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "live").exists());
	}
}
