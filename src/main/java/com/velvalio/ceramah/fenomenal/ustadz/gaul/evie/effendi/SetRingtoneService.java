/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent reads the track,
 * its asset folder and the RingtoneManager type, and setSound does the copy, the MediaStore entry
 * and the default change. A missing item, a live stream, an IOException or SecurityException, or a
 * failed insert all end in ERROR, so each request gets exactly one broadcast.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it into the
 * matching public folder, enters the copy in the MediaStore and makes it the default for its type.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR. Live streams are refused.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without the extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// a live stream has no file that could be copied
		if (item != null && !item.type.isLiveStream()) {
			try {
				set = this.setSound(item, folder, type);
			} catch (IOException | SecurityException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		// Intent categories must all appear in a receiver's filter, so receivers must list the
		// default category to get this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Notification sounds go to the public Notifications folder, alarms to Alarms, and every
		// other type to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name);
		String path = file.getAbsolutePath();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = this.getContentResolver();
		// a copy set before is entered already; removing its entry (and file) first keeps one entry
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

		// asset tracks lie in the playlist's folder, remote ones are read from their URL
		String asset = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
		// Asset paths join folder and uri, e.g. Audio218677/playlist_2 and a.mp3 give
		// Audio218677/playlist_2/a.mp3; both streams close before the file size is read below.
		try (InputStream in = item.isAsset() ? this.getAssets().open(asset) : new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}

		// The MIME type comes from the file name's extension, with audio/mpeg when it is unknown.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Only the flag of the chosen type is set, so the entry is listed only under that kind of
		// sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri sound = resolver.insert(table, values);
		// A null Uri means no entry was made; the request then reports ERROR.
		if (sound == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return true;
	}
}
