/*
 * doInBackground fetches the page and builds the result, error() reports failures only while the
 * task is not cancelled, and onPostExecute passes whatever doInBackground returned, parsed or
 * empty, to the listener's onResult.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page /7.html of the Shoutcast server behind a live stream's URL
 * (scheme://host:port of the stream). The page is {@code <html><body>CSV</body></html>} with
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * On failure the listener first gets onError (on the worker thread) with the stream's URL and
 * ERROR_NO_ANSWER or ERROR_NO_STATUS_PAGE, then onResult with LoadResult.empty().
 */
public class ShoutcastInfoLoader extends TrackInfoTask<String, LoadResult> {
	/** The server could not be reached or the connection failed. */
	static final int ERROR_NO_ANSWER = -1;
	/** The server answered, but not with a status page. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	public interface ResultListener {
		void onResult(LoadResult result);

		void onError(String url, int code);
	}

	private final ResultListener listener;

	public ShoutcastInfoLoader(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		String uri = uris[0];
		try {
			URL stream = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers answer the page only to browsers; other clients get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					LoadResult result = parse(read(connection.getInputStream()));
					if (result != null) {
						return result;
					}
				}
				// Reached for a non-200 answer and for a page parse() rejects.
				this.error(uri, ERROR_NO_STATUS_PAGE);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Covers a malformed stream URL too, since MalformedURLException is an IOException.
			this.error(uri, ERROR_NO_ANSWER);
		}
		return LoadResult.empty();
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		this.listener.onResult(result);
	}

	private void error(String uri, int code) {
		if (!this.isCancelled()) {
			this.listener.onError(uri, code);
		}
	}

	/**
	 * Reads the whole body into memory as UTF-8 and closes the stream itself, also when reading
	 * fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Returns null unless the page holds the seven values. */
	private static LoadResult parse(String page) {
		// The lower-cased copy only locates the tags, so <BODY> matches too; the values are cut
		// from the original page, keeping the title's case.
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// The values start six characters after start, the length of <body>.
		if (start < 0 || end < start) {
			return null;
		}
		// the song title is last and may itself hold commas
		String[] values = page.substring(start + 6, end).split(",", 7);
		// E.g. a body of 5,1,20,100,12,128,Talk, part 2 yields bitrate 128 and title "Talk, part
		// 2"; six values or fewer are no status page.
		if (values.length < 7) {
			return null;
		}
		try {
			// Numbers are trimmed before parsing; the title is kept untrimmed.
			return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
