/*
 * Keeps the tracks in items, the play order in order (a permutation of item indices), and
 * currentIndex, which names an item index rather than a position in order, so shuffling never
 * moves the current track. next() and previous() find the current track's position in order and
 * step from there. Builder turns parallel string arrays into AudioItems, reading PLAYLIST entries
 * as M3U files. PlaylistLoader saves items, order, modes and currentIndex as JSON and rebuilds the
 * same state on read.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. In SEQUENTIAL mode the order is the list
 * order; shuffle() draws a new random order. The id (e.g. "Audio218677/playlist_2") and the class
 * name of the screen that built it tell playlists apart; the id also names the asset folder of its
 * tracks.
 */
public class Playlist
{
	public enum CreateMode
	{
		// start fresh at the first track of the play order
		AUTOMATIC
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum AdvanceReason
	{
		// the user asked for the next track: always moves on
		MANUAL,
		// the current track ended: ONE_TRACK repeats it, and the end of the order stops unless
		// ALL_TRACKS
		COMPLETED
	}

	private static final Random	random	= new Random();

	public final String		id;
	public final String		className;
	public final String		folder;
	public CreateMode		createMode;
	public RepeatMode		repeatMode;
	public ShuffleMode		shuffleMode;
	// state of the player for this playlist's current track, as the screens last saw it
	public AudioService.PlayerState	playerState	= AudioService.PlayerState.Stopped;

	/**
	 * The list handed to the constructor is kept as given, and both nested classes read it
	 * directly.
	 */
	private final List<AudioItem>	items;
	/**
	 * order[p] is the item index played at position p, e.g. {2,0,1} plays item 2 first; its length
	 * equals the item count.
	 */
	private int[]					order;
	/**
	 * -1 means no current track; the builder sets order[0] when there are tracks, and next()
	 * returns to -1 past the end of the order.
	 */
	private int						currentIndex	= -1;

	Playlist(String id, String className, String folder, CreateMode createMode, RepeatMode repeatMode,
			ShuffleMode shuffleMode, List<AudioItem> items)
	{
		this.id = id;
		this.className = className;
		this.folder = folder;
		this.createMode = createMode;
		// Null modes fall back to OFF and SEQUENTIAL; createMode alone may stay null, as parse()
		// passes null when the file has none.
		this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
		this.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
		this.items = items;
		// The order starts as the list order, e.g. {0,1,2} for three tracks, until shuffle() or
		// parse() replaces it.
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	/**
	 * True when the resource playlist holds a PLAYLIST track, which only the manager can expand
	 * (it is fetched from the network). Other playlists are built on the spot.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Only indices present in both arrays are checked, and an entry whose type is no
		// StreamType name makes parseType throw.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (parseType(types[i]) == StreamType.PLAYLIST)
				return true;
		}
		return false;
	}

	/**
	 * Called before a playlist is handed to the service. Playlists are only changed on the main
	 * thread, and a playlist that the service holds is always a complete one, so there is nothing
	 * to check.
	 */
	public static void checkConsistency()
	{
	}

	static StreamType parseType(String type)
	{
		// Trims and upper-cases in the root locale, so " playlist " gives PLAYLIST whatever the
		// device language; an unknown name throws IllegalArgumentException.
		return StreamType.valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		this.currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 never counts as current, even while there is no current track.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).matches(item))
				return i;
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// A null uri matches nothing and yields -1.
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/**
	 * Same playlist: same id and built for the same screen. The tracks may differ (a refreshed
	 * expansion).
	 */
	public boolean isSameAs(Playlist other)
	{
		// TextUtils.equals counts two nulls as equal, so a null id or className matches another
		// null.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(className, other.className);
	}

	public boolean isSameInstance(Object other)
	{
		return this == other;
	}

	/**
	 * True when both play the same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < order.length; i++)
		{
			// Compares the uri at each play position, so two playlists with differently ordered
			// items still match if they play them in the same sequence.
			if (!TextUtils.equals(items.get(order[i]).uri, other.items.get(other.order[i]).uri))
				return false;
		}
		return true;
	}

	/**
	 * Draws a new random play order. The current index stays on its track.
	 */
	public void shuffle()
	{
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			list.add(i);
		// The new order is written into the existing array; currentIndex is an item index, so it
		// keeps its track and only its position in the order changes.
		Collections.shuffle(list, random);
		for (int i = 0; i < order.length; i++)
			order[i] = list.get(i);
	}

	/**
	 * Moves to the track before the current one in the play order, from the first to the last.
	 */
	public void previous()
	{
		if (order.length == 0)
			return;
		int pos = positionOf(currentIndex);
		// positionOf gives 0 for -1 and unknown indices, so with no current track this goes to the
		// last position; e.g. order {2,0,1} and current 2 (position 0) gives 1.
		currentIndex = order[pos > 0 ? pos - 1 : order.length - 1];
	}

	/**
	 * Moves to the next track in the play order. A MANUAL move goes from the last track to the
	 * first. A COMPLETED track is repeated under ONE_TRACK; at the end of the order it goes to the
	 * first track under ALL_TRACKS and to -1 (no track) otherwise.
	 */
	public void next(AdvanceReason reason)
	{
		if (order.length == 0)
			return;
		// With no current track this falls through and starts at the first position even under
		// ONE_TRACK.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return;
		// pos -1 makes pos + 1 zero, so a move from no track starts at order[0]. E.g. order
		// {0,1,2} and current 2: COMPLETED gives -1 under OFF and 0 under ALL_TRACKS, MANUAL gives
		// 0.
		int pos = currentIndex == -1 ? -1 : positionOf(currentIndex);
		if (pos + 1 < order.length)
			currentIndex = order[pos + 1];
		else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order[0];
		else
			currentIndex = -1;
	}

	private int positionOf(int index)
	{
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == index)
				return i;
		}
		// Linear search; 0 when the index is not in the order.
		return 0;
	}

	/**
	 * Builds a playlist. Screens set id, className and the modes and add the tracks from their
	 * resource arrays; the playlist manager starts from an existing playlist's id and folder and
	 * expands PLAYLIST tracks into the tracks they list. build() may then take a while and can be
	 * cancelled from another thread.
	 */
	public static class Builder
	{
		public String		id;
		public String		folder;
		public String		className;
		public CreateMode	createMode	= CreateMode.AUTOMATIC;
		public ShuffleMode	shuffleMode	= ShuffleMode.SEQUENTIAL;
		public RepeatMode	repeatMode	= RepeatMode.OFF;

		/**
		 * Parallel by index with files: build() reads titles[i], descriptions[i] and types[i] for
		 * each file, so none may be shorter than files. Empty by default, so build() without
		 * tracks gives an empty playlist.
		 */
		private String[]	files		= new String[0];
		private String[]	titles		= new String[0];
		private String[]	descriptions	= new String[0];
		private String[]	types		= new String[0];

		/**
		 * Volatile because cancel() and the status methods may run on other threads while build()
		 * works.
		 */
		private volatile boolean	started;
		private volatile boolean	running;
		private volatile boolean	cancelled;

		public Builder(Context context)
		{
		}

		public Builder(String id, String folder)
		{
			this.id = id;
			this.folder = folder;
		}

		public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Keeps the arrays given, replacing any set before.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * Returns null when cancelled or when a PLAYLIST track could not be read.
		 */
		public Playlist build()
		{
			// Both flags are set before any work, so isPending() turns false and isRunning() true
			// as soon as build() begins.
			started = true;
			running = true;
			try
			{
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < files.length; i++)
				{
					// Checked before each entry and once more after the loop, so a cancel during
					// the last entry's expansion still returns null, never a partial playlist.
					if (cancelled)
						return null;
					StreamType type = parseType(types[i]);
					if (type == StreamType.PLAYLIST)
					{
						if (!expand(files[i], titles[i], descriptions[i], items))
							return null;
					}
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				if (cancelled)
					return null;
				Playlist playlist = new Playlist(id, className, folder != null ? folder : id, createMode,
					repeatMode, shuffleMode, items);
				// Shuffling comes before the current track is chosen, so playback starts at the
				// first of the shuffled order; an empty list leaves currentIndex at -1.
				if (shuffleMode == ShuffleMode.SHUFFLE)
					playlist.shuffle();
				if (items.size() > 0)
					playlist.currentIndex = playlist.order[0];
				return playlist;
			}
			finally
			{
				// Runs on every exit, including a null return or a thrown exception such as an
				// unknown type name.
				running = false;
			}
		}

		/**
		 * Reads an M3U file: each line that is not empty and not a comment is a track, with the
		 * title of the #EXTINF line before it (else the title of the PLAYLIST track). Relative
		 * entries are resolved against the file's URL.
		 */
		private boolean expand(String url, String title, String description, List<AudioItem> items)
		{
			try
			{
				URL base = new URL(url);
				InputStream in = base.openStream();
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					String line;
					String entryTitle = null;
					// A cancel stops reading here but still returns true; build() then sees the
					// flag and discards the partial list.
					while ((line = reader.readLine()) != null && !cancelled)
					{
						line = line.trim();
						// E.g. #EXTINF:215,Talk one sets the title Talk one for the next entry
						// line only.
						if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1)
							entryTitle = line.substring(line.indexOf(',') + 1).trim();
						else if (line.length() > 0 && !line.startsWith("#"))
						{
							items.add(new AudioItem(new URL(base, line).toString(),
								entryTitle != null ? entryTitle : title, description, StreamType.FILE));
							entryTitle = null;
						}
					}
				}
				finally
				{
					in.close();
				}
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Any IOException, including a malformed URL, makes build() return null.
				return false;
			}
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return !started && !cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}
	}

	/**
	 * Reads and writes a playlist file (JSON, app-private) with the time it was saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Another thread may set CANCELLED to stop a read or write; begin(), finish() and fail()
		 * never overwrite it.
		 */
		public volatile LoadState	state	= LoadState.PENDING;
		// when the file was written, in ms since the epoch
		public long					timestamp;

		// the playlist to write, or the one read
		private Playlist			playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file.
		 */
		public void read(Context context, String filename) throws IOException
		{
			// Once cancelled, read() returns quietly without throwing and leaves the playlist
			// unchanged.
			if (!begin())
				return;
			try
			{
				InputStream in = context.openFileInput(filename);
				StringBuilder text = new StringBuilder();
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					char[] buffer = new char[4096];
					int n;
					while ((n = reader.read(buffer)) != -1 && state != LoadState.CANCELLED)
						text.append(buffer, 0, n);
				}
				finally
				{
					in.close();
				}
				// A cancelled read ends without finish(), so the state stays CANCELLED and
				// playlist keeps its old value.
				if (state == LoadState.CANCELLED)
					return;
				JSONObject json = new JSONObject(text.toString());
				// A missing or ill-typed key throws JSONException, rethrown below as an
				// IOException after the state turns FAILED.
				timestamp = json.getLong("timestamp");
				playlist = parse(json);
				finish();
			}
			catch (JSONException e)
			{
				fail();
				throw new IOException(e);
			}
			catch (IOException e)
			{
				fail();
				throw e;
			}
		}

		public void write(Context context, String filename) throws IOException
		{
			if (!begin())
				return;
			try
			{
				JSONObject out = new JSONObject();
				timestamp = System.currentTimeMillis();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("className", playlist.className);
				out.put("folder", playlist.folder);
				// JSONObject.put with a null value removes the key, so a null createMode, album,
				// artist or year is left out of the file and parse() reads it back as null through
				// optString.
				out.put("createMode", playlist.createMode != null ? playlist.createMode.name() : null);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				// Saving currentIndex and order lets a read restore the same position and the same
				// shuffled order.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray();
				for (int index : playlist.order)
					order.put(index);
				out.put("order", order);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					os.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					os.close();
				}
				finish();
			}
			catch (JSONException e)
			{
				fail();
				throw new IOException(e);
			}
			catch (IOException e)
			{
				fail();
				throw e;
			}
		}

		/**
		 * The playlist read by read().
		 */
		public Playlist toPlaylist(Context context)
		{
			// The playlist from the constructor until a read succeeds.
			return playlist;
		}

		private static Playlist parse(JSONObject json) throws JSONException
		{
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++)
			{
				JSONObject track = tracks.getJSONObject(i);
				// Types are read by their exact saved name, without the trimming parseType does.
				AudioItem item = new AudioItem(optString(track, "uri"), optString(track, "title"),
					optString(track, "description"), StreamType.valueOf(track.getString("type")));
				item.album = optString(track, "album");
				item.artist = optString(track, "artist");
				item.year = optString(track, "year");
				items.add(item);
			}
			String createMode = optString(json, "createMode");
			Playlist pl = new Playlist(optString(json, "id"), optString(json, "className"),
				optString(json, "folder"), createMode != null ? CreateMode.valueOf(createMode) : null,
				RepeatMode.valueOf(json.getString("repeatMode")),
				ShuffleMode.valueOf(json.getString("shuffleMode")), items);
			JSONArray order = json.getJSONArray("order");
			// Bounded by both lengths, so a saved order shorter than the tracks leaves the rest of
			// the constructor's identity order.
			for (int i = 0; i < order.length() && i < pl.order.length; i++)
				pl.order[i] = order.getInt(i);
			pl.currentIndex = json.getInt("currentIndex");
			return pl;
		}

		private static String optString(JSONObject o, String name)
		{
			// isNull is true for a missing key and for JSON null, so both come back as null rather
			// than as text.
			return o.isNull(name) ? null : o.optString(name);
		}

		private synchronized boolean begin()
		{
			// A cancelled loader does no work; any other state, including DONE or FAILED from an
			// earlier call, moves to RUNNING.
			if (state == LoadState.CANCELLED)
				return false;
			state = LoadState.RUNNING;
			return true;
		}

		private synchronized void finish()
		{
			if (state != LoadState.CANCELLED)
				state = LoadState.DONE;
		}

		private synchronized void fail()
		{
			if (state != LoadState.CANCELLED)
				state = LoadState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}
	}
}
