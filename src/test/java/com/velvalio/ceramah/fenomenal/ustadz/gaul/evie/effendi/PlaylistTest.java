/*
 * Checks Playlist and AudioItem rules under Robolectric: bounds on indexes, next and previous
 * under each repeat and shuffle mode, when two playlists count as the same, expanding an M3U track
 * through a local StubServer, and AudioItem's Parcel round trip. Most tests build the Audio218677
 * section from its resource arrays through screenPlaylist. Its first track is an asset and its
 * third a remote file. numbered builds synthetic playlists of any length. Each test builds fresh
 * playlists, so nothing but the app's resource arrays is shared between tests.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/**
 * Playlist's own rules, as the screens and AudioService use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * A new directory is made for each test and deleted afterwards; the M3U test writes its list
	 * here and serves it with StubServer.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The Robolectric application, which gives the tests the app's own resource arrays.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/** The static playlist of Audio218677, built as its screen builds it. */
	private Playlist screenPlaylist(String className) {
		Playlist.Builder builder = new Playlist.Builder(this.context);
		// The id is also stored as the playlist's folder, which the range test asserts.
		builder.id = "Audio218677/playlist_2";
		// addTracks takes four parallel arrays (files, titles, descriptions, types) and returns a
		// builder, so the result is assigned back.
		builder = builder.addTracks(this.context, R.array.Audio218677_track_files, R.array.Audio218677_track_titles,
				R.array.Audio218677_track_descriptions, R.array.Audio218677_track_types);
		builder.createMode = Playlist.CreateMode.AUTOMATIC;
		// className is part of a playlist's identity: isSameAs is false between playlists built
		// with "S" and "T".
		builder.className = className;
		return builder.build();
	}

	/**
	 * Builds a playlist of count local tracks t0.mp3, t1.mp3 and so on. The file names double as
	 * titles and descriptions, so only the index tells tracks apart.
	 */
	private static Playlist numbered(int count, Playlist.ShuffleMode mode) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".mp3";
			types[i] = "file";
		}
		Playlist.Builder builder = new Playlist.Builder("Test/playlist", null);
		builder.shuffleMode = mode;
		return builder.addTracks(files, files, files, types).build();
	}

	/** Cache entries, and so saved positions, are keyed by uri: no track of one section may share another's. */
	@Test
	public void noTwoSectionsShareATrackUri() {
		// The file arrays of all five sections, checked together so a duplicate across sections is
		// caught as well as one within a section.
		int[] arrays = {R.array.Audio218672_track_files, R.array.Audio218677_track_files, R.array.Audio218682_track_files,
				R.array.Audio572896_track_files, R.array.Audio572899_track_files};
		Set<String> uris = new HashSet<>();
		for (int array : arrays) {
			for (String uri : this.context.getResources().getStringArray(array)) {
				// Set.add returns false for a uri already seen, and the uri is the failure
				// message, naming the duplicate.
				assertTrue(uri, uris.add(uri));
			}
		}
	}

	@Test
	public void onlyASectionWithAPlaylistTrackIsExpandable() {
		// isExpandable reads a section's type and file arrays; of the five sections, only
		// Audio218672 passes.
		assertTrue(Playlist.isExpandable(this.context, R.array.Audio218672_track_types, R.array.Audio218672_track_files));
		assertFalse(Playlist.isExpandable(this.context, R.array.Audio218677_track_types, R.array.Audio218677_track_files));
		assertFalse(Playlist.isExpandable(this.context, R.array.Audio218682_track_types, R.array.Audio218682_track_files));
		assertFalse(Playlist.isExpandable(this.context, R.array.Audio572896_track_types, R.array.Audio572896_track_files));
		assertFalse(Playlist.isExpandable(this.context, R.array.Audio572899_track_types, R.array.Audio572899_track_files));
	}

	@Test
	public void screenPlaylistStartsAtTrackZeroAndRefusesIndexesOutOfRange() {
		Playlist playlist = screenPlaylist("S");
		assertEquals(3, playlist.size());
		assertEquals("Audio218677/playlist_2", playlist.folder);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("akhlak1.mp3", playlist.getCurrentItem().uri);
		assertTrue(playlist.getCurrentItem().isAsset());
		// The third track is remote but neither an asset nor a live stream.
		AudioItem remote = playlist.getItem(2);
		assertTrue(remote.isRemote() && !remote.isAsset() && !remote.type.isLiveStream());
		// Indexes past either end give null instead of throwing, both for items and for uris.
		assertNull(playlist.getItem(3));
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getUri(3));
		assertFalse(playlist.isValidIndex(3));
		assertFalse(playlist.isValidIndex(-1));
		// -1 is accepted as "no current track": getCurrentItem then gives null, and
		// isCurrentIndex(-1) is still false.
		playlist.setCurrentIndex(-1);
		assertNull(playlist.getCurrentItem());
		assertFalse(playlist.isCurrentIndex(-1));
		assertEquals(2, playlist.indexOf(remote.uri));
		// indexOf takes a uri or an AudioItem; an item that is not in the list gives -1.
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = screenPlaylist("S");
		// Under the default repeat mode, previous from 0 wraps to the last index (2), and a manual
		// next from 2 wraps back to 0.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// A completed last track under the default mode does not wrap: the index becomes -1 and
		// playback ends. A further completion from -1 starts again at 0.
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK repeats only on completion, so index 0 stays at 0, while a manual next still
		// moves to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS turns the completion of the last track (2) into a wrap to 0 instead of -1.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledPlaylistPlaysEveryTrackOnceInANewOrder() {
		// Thirty tracks make it very unlikely that a shuffle happens to give the sequential order,
		// which would fail the assertFalse below.
		Playlist sequential = numbered(30, Playlist.ShuffleMode.SEQUENTIAL);
		Playlist shuffled = numbered(30, Playlist.ShuffleMode.SHUFFLE);
		// Two separately built sequential playlists compare equal, so hasSameOrder compares track
		// order, not instances.
		assertTrue(sequential.hasSameOrder(numbered(30, Playlist.ShuffleMode.SEQUENTIAL)));
		assertFalse(shuffled.hasSameOrder(sequential));
		assertTrue(shuffled.hasSameOrder(shuffled));

		Set<Integer> played = new HashSet<Integer>();
		// A shuffled playlist need not start at index 0, so its first current index is saved for
		// later.
		int first = shuffled.getCurrentIndex();
		// Thirty completions visit 30 distinct indexes and then reach -1. The shuffled order is
		// therefore a permutation, and the default mode stops after its last entry.
		for (int i = 0; i < 30; i++) {
			played.add(shuffled.getCurrentIndex());
			shuffled.next(Playlist.AdvanceReason.COMPLETED);
		}
		assertEquals(30, played.size());
		assertEquals(-1, shuffled.getCurrentIndex());

		// In shuffle order, previous undoes next.
		shuffled.setCurrentIndex(first);
		shuffled.next(Playlist.AdvanceReason.MANUAL);
		shuffled.previous();
		assertEquals(first, shuffled.getCurrentIndex());
		// Reshuffling keeps the current track current and gives an order other than sequential.
		shuffled.shuffle();
		assertEquals(first, shuffled.getCurrentIndex());
		assertFalse(shuffled.hasSameOrder(sequential));
	}

	@Test
	public void samePlaylistMeansSameIdAndScreen() {
		Playlist playlist = screenPlaylist("S");
		// This has the same id but was built with no tracks and no class name, and it is not the
		// same as the screen's playlist.
		Playlist template = new Playlist.Builder("Audio218677/playlist_2", null).build();
		assertFalse(playlist.isSameAs(template));
		assertTrue(playlist.isSameAs(screenPlaylist("S")));
		assertFalse(playlist.isSameAs(screenPlaylist("T")));
		assertFalse(playlist.isSameAs(null));
		// A second build with the same id and screen is the same playlist but not the same
		// instance.
		assertFalse(playlist.isSameInstance(screenPlaylist("S")));
		// Items at one index of two builds count as the same item. A null item never does, and an
		// empty item does not even match another empty one.
		assertTrue(AudioItem.isSame(playlist.getItem(1), screenPlaylist("S").getItem(1)));
		assertFalse(AudioItem.isSame(null, playlist.getItem(1)));
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));
	}

	@Test
	public void playlistTrackExpandsIntoTheTracksOfItsM3u() throws Exception {
		// The list holds an EXTINF line with a title, a relative entry, a blank line and an
		// absolute URL.
		Files.write(new File(this.folder.getRoot(), "list.m3u").toPath(),
				("#EXTM3U\n#EXTINF:60,First talk\nfirst.mp3\n\nhttp://localhost/second.mp3\n")
						.getBytes(StandardCharsets.UTF_8));
		StubServer server = new StubServer(this.folder.getRoot());
		server.start();
		try {
			Playlist.Builder builder = new Playlist.Builder("X/playlist_1", "X/playlist_1");
			Playlist playlist = builder.addTracks(new String[] {"a.mp3", server.url("list.m3u")},
					new String[] {"A", "Feed"}, new String[] {"a", "feed"}, new String[] {"file", "PLAYLIST"}).build();
			// The playlist track is replaced by its two entries and the blank line is skipped:
			// a.mp3 plus two entries makes 3.
			assertEquals(3, playlist.size());
			// The relative entry is resolved against the M3U's own URL, and it takes the EXTINF
			// title.
			assertEquals(server.url("first.mp3"), playlist.getUri(1));
			assertEquals("First talk", playlist.getItem(1).title);
			assertEquals("http://localhost/second.mp3", playlist.getUri(2));
			// The entry with no EXTINF line takes the playlist track's own title and description,
			// and is typed FILE.
			assertEquals("Feed", playlist.getItem(2).title);
			assertEquals("feed", playlist.getItem(2).description);
			assertEquals(StreamType.FILE, playlist.getItem(2).type);

			// A missing M3U fails the whole build, and so does a cancel.
			assertNull(new Playlist.Builder("X", null).addTracks(new String[] {server.url("none.m3u")},
					new String[] {"F"}, new String[] {"f"}, new String[] {"playlist"}).build());
			// A builder cancelled before build gives null, even when all its tracks are plain
			// files.
			Playlist.Builder cancelled = new Playlist.Builder("X", null).addTracks(new String[] {"a.mp3"},
					new String[] {"A"}, new String[] {"a"}, new String[] {"file"});
			cancelled.cancel();
			assertNull(cancelled.build());
		} finally {
			// Stopped in finally, so the server's threads and port do not outlive a failed
			// assertion.
			server.stop();
		}
	}

	@Test
	public void audioItemSurvivesTheSavedState() {
		AudioItem item = new AudioItem("http://localhost:8000/", "Radio", "live", StreamType.STREAM);
		item.artist = "Ustadz";
		// Writing leaves the parcel's position at its end, so the position is reset to 0 before
		// the item is read back.
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.matches(item));
		assertTrue(copy.type.isLiveStream());
		assertEquals("live", copy.description);
		assertEquals("Ustadz", copy.artist);
		// A field that was never set, album here, stays null after the round trip.
		assertNull(copy.album);
	}
}
