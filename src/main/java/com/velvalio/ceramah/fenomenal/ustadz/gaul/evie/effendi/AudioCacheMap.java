/*
 * Entries sit in a LinkedHashMap kept in access order, so every lookup, not only a write, makes a
 * URI the newest. Setters create missing entries through obtain and call statusListener after
 * leaving the lock. Entries outlive the process through write and read, which AudioCacheSaver and
 * AudioCacheLoader call.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of the audio cache: a CacheItem for each track URI, least recently used first. Past
 * maxEntries the eldest entry is dropped and its file deleted, which is reported to the
 * RemovalListener. Every change of an entry is reported to statusListener. The maps are written
 * by the service and its screens and read by the saver on other threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {
	/**
	 * Written first by write and checked first by read; a file holding any other value fails to
	 * load.
	 */
	private static final int FORMAT_VERSION = 1;
	/**
	 * With maxEntries 0 every put is evicted at once, so EMPTY never keeps an entry.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * Folder of the downloaded files, set when the cache service is created.
	 */
	private static volatile String cacheDir = "";

	/**
	 * May be null; notifyChanged reads it once per call.
	 */
	public CacheStatusListener.CacheStatusCallback statusListener;
	/**
	 * May be null, in which case evictions go unreported.
	 */
	public RemovalListener removalListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, RemovalListener removalListener) {
		this.removalListener = removalListener;
		// The true argument selects access order: get and put move a key to the end, so the head
		// is the least recently used.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap calls this after each put; e.g. with maxEntries 2, putting a third
				// URI evicts the one touched least recently.
				if (this.size() <= maxEntries) {
					return false;
				}

				// Runs inside put, and every put here happens under the map's lock, so the file is
				// deleted and the listener called with that lock held.
				AudioCacheMap.this.removeFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	public static void setCacheDir(String dir) {
		cacheDir = dir;
	}

	/**
	 * Static, so every map reports the same folder.
	 */
	public final String getCacheDir() {
		return cacheDir;
	}

	private void removeFile(String uri, CacheItem item) {
		// An entry without a file name, or whose file is already gone, is dropped silently; the
		// listener hears only of files that existed, with deleted false when delete failed.
		if (item.fileName.length() > 0) {
			File file = new File(cacheDir, item.fileName);
			if (file.exists()) {
				boolean deleted = file.delete();
				RemovalListener listener = this.removalListener;
				if (listener != null) {
					listener.onRemoved(uri, file.getPath(), deleted);
				}
			}
		}
	}

	private CacheItem obtain(String uri) {
		// This get counts as access and moves an existing entry to the newest place.
		CacheItem item = this.items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// The put may evict the eldest entry; in a map sized 0 it evicts this new one, so the
			// returned item is then not in the map.
			this.items.put(uri, item);
		}

		return item;
	}

	private void notifyChanged(String uri, CacheItem.CacheState state) {
		// Read once into a local, so a listener cleared by another thread between the check and
		// the call is never called through null.
		CacheStatusListener.CacheStatusCallback listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	/**
	 * The other map's entries are put into this one and replace entries for the same URI.
	 */
	public final void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// Other's lock is held only while copying and this map's only while putting, so no thread
		// holds both and two maps merging into each other cannot deadlock.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}

		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// The CacheItem objects themselves are put, so both maps then share them; each put
				// makes the URI newest here and may evict.
				this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * A URI is cached while its downloaded file is pinned.
	 */
	public final synchronized boolean isCached(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null && item.pinned;
	}

	public final synchronized boolean hasFile(String uri) {
		// Any entry counts, even one with an empty file name or still downloading.
		return this.items.containsKey(uri);
	}

	public final synchronized CacheItem getItem(String uri) {
		CacheItem item = this.items.get(uri);
		// Never null: a URI without an entry gives CacheItem.empty().
		return item != null ? item : CacheItem.empty();
	}

	public final synchronized CacheItem.CacheState getStatus(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Takes a URI of the map or a file name as stored in an entry: a URI gives the path of its
	 * file in the cache dir ("" while it has none), an absolute path is returned as it is and a
	 * bare name is put in the cache dir.
	 */
	public final synchronized String getFilePath(String uriOrName) {
		CacheItem item = this.items.get(uriOrName);
		if (item != null) {
			// With cacheDir /data/c, an entry named a.mp3 gives /data/c/a.mp3.
			return item.fileName.length() > 0 ? new File(cacheDir, item.fileName).getPath() : "";
		}

		// Checked only after the map lookup, so a key of the map is treated as a URI even when it
		// starts with a slash.
		if (uriOrName.startsWith("/")) {
			return uriOrName;
		}

		return new File(cacheDir, uriOrName).getPath();
	}

	/**
	 * The partial file a download writes before it is complete.
	 */
	public final String getTempPath(String uri) {
		String path = this.getFilePath(uri);
		// For example /data/c/a.mp3 gives /data/c/a.mp3.part; an empty path gives an empty temp
		// path.
		return path.length() > 0 ? path + ".part" : "";
	}

	/**
	 * A file name for the URI's download: a hash of the whole URI, which keeps names apart,
	 * followed by the URI's last path segment, for example "5d1c0a3e_lecture01.mp3".
	 */
	public final String generateFileName(String uri) {
		String path = uri;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}

		// Anything but letters, digits, dot, underscore and dash becomes an underscore, e.g. "My
		// Talk.mp3" becomes My_Talk.mp3; a URI ending in a slash leaves an empty segment.
		String lastSegment = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// toHexString prints a negative hash as its eight-digit two's complement, so the name
		// never holds a minus sign.
		return Integer.toHexString(uri.hashCode()) + "_" + lastSegment;
	}

	public final synchronized void setFileName(String uri, String fileName) {
		this.obtain(uri).fileName = fileName;
	}

	/**
	 * Creates the entry when the URI is new.
	 */
	public final void setStatus(String uri, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			// A new entry counts as a change even if its fresh state already equals state.
			changed = !this.items.containsKey(uri);
			CacheItem item = this.obtain(uri);
			changed = changed || item.state != state;
			item.state = state;
		}

		if (changed) {
			// Called after the lock is released, so the listener runs without holding the map.
			this.notifyChanged(uri, state);
		}
	}

	public final void setPinned(String uri, boolean pinned) {
		CacheItem.CacheState state = null;
		synchronized (this) {
			CacheItem item = this.obtain(uri);
			// An unchanged flag sends nothing; a change is reported with the entry's current
			// state, since the flag itself is not passed.
			if (item.pinned != pinned) {
				item.pinned = pinned;
				state = item.state;
			}
		}

		if (state != null) {
			this.notifyChanged(uri, state);
		}
	}

	/**
	 * Sets the saved playback position of the track.
	 */
	public final void setProgress(String uri, int progress) {
		CacheItem.CacheState state = null;
		synchronized (this) {
			CacheItem item = this.obtain(uri);
			if (item.progress != progress) {
				item.progress = progress;
				state = item.state;
			}
		}

		if (state != null) {
			this.notifyChanged(uri, state);
		}
	}

	public final void updateProgress(String uri, int progress, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = this.obtain(uri);
			// A change in either field is enough to notify.
			changed = item.progress != progress || item.state != state;
			item.progress = progress;
			item.state = state;
		}

		if (changed) {
			this.notifyChanged(uri, state);
		}
	}

	/**
	 * Writes the index file: a version, the entry count, then per entry (eldest first) the URI,
	 * file name, state name, pinned flag and saved position.
	 */
	public final synchronized void write(DataOutputStream out) throws IOException {
		// The whole write holds the map's lock, so no other thread changes entries mid-file.
		out.writeInt(FORMAT_VERSION);
		out.writeInt(this.items.size());
		// Iterating does not count as access, so writing leaves the order alone, and read puts
		// entries back in that same order.
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.pinned);
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads what write wrote into this map; an unknown version or state fails with IOException.
	 */
	public final synchronized void read(DataInputStream in) throws IOException {
		// The version is checked before any entry is read.
		if (in.readInt() != FORMAT_VERSION) {
			throw new IOException("unknown cache file version");
		}

		// A count of zero or less reads no entries.
		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.pinned = in.readBoolean();
			item.progress = in.readInt();
			// Entries join what the map already holds, replacing the same URI, and each put may
			// evict; entries read before a failure stay in the map.
			this.items.put(uri, item);
		}
	}

	/**
	 * Told of each evicted entry whose file existed: its URI, the file's path and whether delete
	 * succeeded.
	 */
	public interface RemovalListener {
		void onRemoved(String uri, String path, boolean deleted);
	}
}
