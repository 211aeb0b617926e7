/*
 * Tests the loaders of track tags and Shoutcast status. AssetInfoTask and StreamInfoTask give a
 * TrackInfo, or null, to a TrackInfoListener. ShoutcastInfoLoader gives a LoadResult or an error
 * code to a ResultListener. Both listeners append what they receive to calls, so the tests assert
 * on the order and count of callbacks. A StubServer over the temporary folder is started before
 * each test and stopped after it. track builds the ID3-tagged files it serves, and finish waits
 * for a task and then runs its main-thread callbacks.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubServer server;
	/**
	 * Shared by both listeners, in callback order.
	 */
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		this.server = new StubServer(this.folder.getRoot());
		this.server.start();
	}

	@After
	public void stopServer() {
		this.server.stop();
	}

	/** A track starting with an ID3v2.4 tag (UTF-8 text frames, syncsafe sizes). */
	static byte[] track(String... frames) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Arguments come in pairs of frame id and text, so an odd count makes frames[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(UTF_8);
			body.write(frames[i].getBytes(ISO_8859_1));
			// The size counts the text plus the one encoding byte that follows the two flag bytes,
			// so "Sabar" gives 6.
			body.write(syncsafe(text.length + 1));
			body.write(new byte[]{0, 0, 3});
			body.write(text);
		}
		// Sixteen zero bytes of padding, counted in the tag size, so a reader meets a zero frame
		// id before the tag ends.
		body.write(new byte[16]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{'I', 'D', '3', 4, 0, 0});
		// The tag size excludes the ten header bytes written around it.
		out.write(syncsafe(body.size()));
		body.writeTo(out);
		out.write(new byte[]{(byte)0xff, (byte)0xfb, (byte)0x90, 0x64, 0, 0, 0, 0});
		return out.toByteArray();
	}

	private static byte[] syncsafe(int n) {
		// Seven bits per byte with the high bit always clear, so sizes stop at 2^28 - 1; for
		// example, 200 gives 0, 0, 1, 72.
		return new byte[]{(byte)(n >> 21 & 0x7f), (byte)(n >> 14 & 0x7f), (byte)(n >> 7 & 0x7f), (byte)(n & 0x7f)};
	}

	private File file(String name, byte[] bytes) throws IOException {
		File file = new File(this.folder.getRoot(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Waits for a task the test started, then runs its UI-thread part. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until the background work ends and rethrows its failure; idle then runs the
		// result callback posted to the main looper.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final TrackInfoListener trackInfoListener = info -> this.calls.add(info);

	private final ShoutcastInfoLoader.ResultListener resultListener = new ShoutcastInfoLoader.ResultListener() {
		@Override
		public void onResult(LoadResult result) {
			TrackInfoTest.this.calls.add(result);
		}

		@Override
		public void onError(String url, int code) {
			TrackInfoTest.this.calls.add(url + " " + code);
		}
	};

	@Test
	public void assetTrackTags() throws Exception {
		AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio218677/playlist_2/akhlak1.mp3");
		finish(new AssetInfoTask(this.trackInfoListener).execute(new AssetFileDescriptor[]{descriptor}));
		TrackInfo info = (TrackInfo)this.calls.get(0);
		assertEquals("Ustadz Evie Effendi", info.artist);
		assertEquals("Kajian Akhlak", info.album);
		assertEquals("2016", info.year);
	}

	@Test
	public void remoteTrackTagsV24() throws Exception {
		// With the em dash and the é, the album is 137 bytes of UTF-8. Its frame size of 138 needs
		// the second syncsafe byte (1, 10), and any wrong decoding would change the text.
		String longAlbum = "Tentang sabar dan syukur dalam kehidupan sehari-hari, bagian pertama dari rangkaian ceramah panjang di masjid Pusdai Bandung — édition";
		// TDRC holds a full date, and the expected year is only its first part.
		this.file("remote.mp3", track("TIT2", "Sabar", "TPE1", "Evie Effendi", "TALB", longAlbum, "TDRC", "2017-03-12"));
		finish(new StreamInfoTask(this.trackInfoListener).execute(new String[]{this.server.url("remote.mp3")}));
		TrackInfo info = (TrackInfo)this.calls.get(0);
		assertEquals("Evie Effendi", info.artist);
		assertEquals(longAlbum, info.album);
		assertEquals("2017", info.year);
	}

	@Test
	public void trackWithoutTagsGivesNull() throws Exception {
		// Audio bytes with no ID3 header: the listener is still called exactly once, with null.
		this.file("plain.mp3", new byte[]{(byte)0xff, (byte)0xfb, (byte)0x90, 0x64, 0, 0, 0, 0, 0, 0, 0, 0});
		finish(new StreamInfoTask(this.trackInfoListener).execute(new String[]{this.server.url("plain.mp3")}));
		assertEquals(1, this.calls.size());
		assertNull(this.calls.get(0));
	}

	/**
	 * Fetches a page synchronously on the test thread.
	 */
	private static String page(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	@Test
	public void shoutcastPageReadAndParsed() throws Exception {
		// One full download of live counts as one listener: current goes to 1 and back to 0, peak
		// becomes 1 and unique becomes 1.
		this.file("live", new byte[100]);
		this.server.setShoutcast(250, 128, "Evie Effendi - Hijrah, bagian 2");
		try (InputStream in = new URL(this.server.url("live")).openStream()) {
			in.readAllBytes();
		}
		// one listener came and went: wait until the stub has counted it out
		while (!page(this.server.url("7.html")).startsWith("<html><body>0,")) {
			Thread.sleep(10);
		}
		// Given a stream path, the loader still reads the status page, which the stub answers only
		// at /7.html on the same host.
		finish(new ShoutcastInfoLoader(this.resultListener).execute(new String[]{this.server.url("live;stream.mp3")}));
		LoadResult result = (LoadResult)this.calls.get(0);
		assertEquals(1, this.calls.size());
		assertEquals(0, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(1, result.peakListeners);
		assertEquals(250, result.maxListeners);
		assertEquals(1, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Evie Effendi - Hijrah, bagian 2", result.getSongTitle());
	}

	@Test
	public void serverWithoutPageReportsErrorThenEmptyResult() throws Exception {
		String url = this.server.url("live");
		// Without setShoutcast, /7.html is a 404 and gives error -3; with the server stopped, it
		// gives -1. Each failure is followed by the shared LoadResult.empty() instance.
		finish(new ShoutcastInfoLoader(this.resultListener).execute(new String[]{url}));
		this.server.stop();
		finish(new ShoutcastInfoLoader(this.resultListener).execute(new String[]{url}));
		assertEquals(url + " -3", this.calls.get(0));
		assertSame(LoadResult.empty(), this.calls.get(1));
		assertEquals(url + " -1", this.calls.get(2));
		assertSame(LoadResult.empty(), this.calls.get(3));
		// Restarted so that stopServer after the test has a running server to stop.
		this.server.start();
	}

	@Test
	public void cancelledTaskCallsNoListener() throws Exception {
		ShoutcastInfoLoader loader = new ShoutcastInfoLoader(this.resultListener);
		// Cancelled before execute: the task still reaches FINISHED, but neither onResult nor
		// onError may run.
		loader.cancel(true);
		loader.execute(new String[]{this.server.url("live")});
		// The task finishes on the main looper, so the loop keeps idling it until the status turns
		// FINISHED.
		while (loader.getStatus() != AsyncTask.Status.FINISHED) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(this.calls.isEmpty());
	}
}
