/*
 * Queues HTTP downloads on a single worker thread, while the map of Download objects keyed by
 * source URI changes only on the main thread. onStartCommand adds a Download or flags one as
 * cancelled. The worker runs it and broadcasts DOWNLOADING and PROGRESS, then one of DOWNLOADED,
 * CANCELLED or ERROR. Finally it posts its removal back to the main thread, where stopIfIdle stops
 * the service once the map is empty. Cancellation crosses threads only through the volatile
 * cancelled flag.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per start intent over HTTP, one at a time, into TO_PATH (written as TO_PATH
 * plus ".part" and renamed when complete). The outcome and the progress on the way are sent as
 * local broadcasts, each carrying the request's AUDIO_CACHE_FILENAME. The CANCEL action stops a
 * queued or running download of the same FROM_URI.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	/**
	 * Progress is broadcast at most once per interval while reading, plus once more when the read
	 * ends.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Downloads by FROM_URI, queued or running; touched on the main thread only.
	 */
	private final Map<String, Download> downloads = new HashMap<>();
	/**
	 * A single thread, so downloads run one after another in the order they arrived.
	 */
	private ExecutorService executor;
	private Handler handler;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The newest start id; since stopIfIdle also runs on the main thread, stopSelf with it stops
	 * the service only if no later start command has arrived.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		this.executor = Executors.newSingleThreadExecutor();
		this.handler = new Handler(Looper.getMainLooper());
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.lastStartId = startId;
		String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			Download download = this.downloads.get(fromURI);
			if (download != null) {
				// A queued download sees the flag when its turn comes and reports CANCELLED
				// without connecting; a running one stops at its next read.
				download.cancelled = true;
			} else {
				// Nothing runs for the URI (for example after a restart): it is reported as
				// cancelled at once, so the caller's QUEUED or DOWNLOADING state ends.
				this.localBroadcastManager.sendBroadcast(this.broadcastIntent("CANCELLED", intent, fromURI));
				this.stopIfIdle();
			}
		} else if (fromURI != null && !this.downloads.containsKey(fromURI)) {
			Download download = new Download(intent);
			this.downloads.put(fromURI, download);
			this.executor.execute(download);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Download download : this.downloads.values()) {
			// Queued tasks still run after shutdown, but each finds the flag set and reports
			// CANCELLED.
			download.cancelled = true;
		}

		this.executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is used only through start intents.
		return null;
	}

	private void stopIfIdle() {
		if (this.downloads.isEmpty()) {
			this.stopSelf(this.lastStartId);
		}
	}

	/**
	 * Builds broadcasts such as PREFIX plus "FileDownloader.broadcast.DOWNLOADED", with
	 * CATEGORY_DEFAULT, the URI and the request's cache file name.
	 */
	private Intent broadcastIntent(String name, Intent request, String fromURI) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private final class Download implements Runnable {
		final Intent request;
		final String fromURI;
		final String toPath;
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			this.fromURI = request.getStringExtra(EXTRA_FROM_URI);
			this.toPath = request.getStringExtra(EXTRA_TO_PATH);
		}

		private void send(Intent intent) {
			FileDownloader.this.localBroadcastManager.sendBroadcast(intent);
		}

		private Intent result(String name) {
			Intent intent = FileDownloader.this.broadcastIntent(name, this.request, this.fromURI);
			// Results from a Download also carry the target path.
			intent.putExtra(EXTRA_TO_PATH, this.toPath);
			return intent;
		}

		@Override
		public void run() {
			File target = new File(this.toPath);
			File partFile = new File(this.toPath + ".part");
			try {
				if (this.cancelled) {
					this.send(this.result("CANCELLED"));
				} else if (!this.request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
					// Only complete downloads are renamed to the target, so an existing one is kept.
					this.send(this.result("DOWNLOADED").putExtras(this.request));
				} else {
					this.send(this.result("DOWNLOADING"));
					String error = this.download(target, partFile);
					if (error == null) {
						this.send(this.result("DOWNLOADED").putExtras(this.request));
					} else if (this.cancelled) {
						this.send(this.result("CANCELLED"));
					} else {
						this.send(this.result("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", error));
					}
				}
			} finally {
				// Removal is posted to the main thread, where the map lives; until it runs, a new
				// start for the same URI is still ignored.
				FileDownloader.this.handler.post(new Runnable() {
					@Override
					public void run() {
						FileDownloader.this.downloads.remove(Download.this.fromURI);
						FileDownloader.this.stopIfIdle();
					}
				});
			}
		}

		/**
		 * Returns null once the file is complete, otherwise the reason it is not; the partial
		 * file is deleted then.
		 */
		private String download(File target, File partFile) {
			HttpURLConnection connection = null;
			try {
				target.getParentFile().mkdirs();
				connection = (HttpURLConnection)new URL(this.fromURI).openConnection();
				// Connect waits 15 s and each read 30 s; a timeout surfaces as an IOException and
				// ends up as an ERROR.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				String accept = this.request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}

				int code = connection.getResponseCode();
				// Any status other than 200 fails before a part file is created.
				if (code != HttpURLConnection.HTTP_OK) {
					return FileDownloader.this.getString(R.string.download_error_http, code);
				}

				String contentType = connection.getContentType();
				ArrayList<String> unacceptable = this.request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				if (contentType != null && unacceptable != null) {
					// Example: "audio/MPEG; charset=x" becomes "audio/mpeg" before the list is
					// checked.
					String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
					if (unacceptable.contains(mimeType)) {
						return FileDownloader.this.getString(R.string.download_error_type, mimeType);
					}
				}

				// -1 when the server sends no length, so TOTAL_BYTES may be -1.
				long totalBytes = connection.getContentLength();
				long progressBytes = 0;
				long lastProgressTime = 0;
				byte[] buffer = new byte[16384];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
					int count;
					// The flag is checked before each read; read returns -1 at the end of the
					// stream.
					while (!this.cancelled && (count = in.read(buffer)) >= 0) {
						out.write(buffer, 0, count);
						progressBytes += count;
						long now = SystemClock.elapsedRealtime();
						// Starting lastProgressTime at 0 makes the first chunk report at once.
						if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
							lastProgressTime = now;
							this.send(this.result("PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes).putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
						}
					}
				}

				if (this.cancelled) {
					partFile.delete();
					// A non-null result marks the download as failed, and run() then reports
					// CANCELLED because the flag is set.
					return "";
				}

				// The final count is sent even if the last chunk fell inside the throttle
				// interval.
				this.send(this.result("PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes).putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
				if (!partFile.renameTo(target)) {
					partFile.delete();
					return FileDownloader.this.getString(R.string.download_error, target.getPath());
				}

				return null;
			} catch (IOException e) {
				// Also covers failures while writing, so no partial file is left behind.
				partFile.delete();
				return FileDownloader.this.getString(R.string.download_error, e.toString());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}
}
