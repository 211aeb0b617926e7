/*
 * Parses only the leading ID3v2.3 or ID3v2.4 tag of a stream, walking its frames and keeping the
 * artist, album and year text.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Tags of a track (ID3v2.3 / ID3v2.4 text frames TPE1, TALB, TYER/TDRC). A field is null when its
 * frame is missing. The title shown is the playlist item's own.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the ID3v2 tag at the start of the stream, reading no further than the tag.
	 * Returns null when the stream does not start with an ID3v2.3 or ID3v2.4 tag.
	 */
	static TrackInfo read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		in.readFully(header);
		// Bytes 0 to 2 hold the magic, byte 3 the major version, byte 5 the flags and bytes 6 to 9
		// the syncsafe tag size; a stream shorter than 10 bytes throws EOFException.
		int major = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (major != 3 && major != 4)) {
			return null;
		}
		// The size excludes this header, so exactly the tag is read and nothing past it.
		byte[] tag = new byte[syncsafe(header, 6)];
		in.readFully(tag);

		TrackInfo info = new TrackInfo();
		int pos = 0;
		if ((header[5] & 0x40) != 0) {
			// extended header: v2.3 gives the size after the size field, v2.4 the whole size
			pos = major == 4 ? syncsafe(tag, 0) : 4 + int32(tag, 0);
		}
		// A zero byte where a frame id would start marks padding, so the walk ends there.
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
			// Frame sizes are syncsafe in v2.4 and plain 32-bit in v2.3; each frame header is 10
			// bytes.
			int size = major == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
			pos += 10;
			// An empty frame or one that runs past the tag ends the walk, keeping whatever fields
			// were already found.
			if (size < 1 || pos + size > tag.length) {
				break;
			}
			if ("TPE1".equals(id)) {
				info.artist = text(tag, pos, size);
			} else if ("TALB".equals(id)) {
				info.album = text(tag, pos, size);
			} else if ("TYER".equals(id) || "TDRC".equals(id)) {
				String date = text(tag, pos, size);
				// TDRC is a timestamp such as "2019-05-01"; its year is the first four digits
				info.year = date.length() > 4 ? date.substring(0, 4) : date;
			}
			pos += size;
		}
		return info;
	}

	private static String text(byte[] tag, int pos, int size) {
		Charset charset;
		switch (tag[pos]) {
			case 1: charset = StandardCharsets.UTF_16; break;
			case 2: charset = StandardCharsets.UTF_16BE; break;
			case 3: charset = StandardCharsets.UTF_8; break;
			default: charset = StandardCharsets.ISO_8859_1; break;
		}
		// The first byte of a text frame is its encoding and the rest is decoded with it, so a
		// frame of size 1 gives an empty string.
		String text = new String(tag, pos + 1, size - 1, charset);
		// the text ends at its terminator; in v2.4 further values follow it
		int end = text.indexOf('\0');
		return end >= 0 ? text.substring(0, end) : text;
	}

	private static int syncsafe(byte[] b, int off) {
		// Each byte gives seven bits: 00 00 02 01 gives 2 << 7 | 1 = 257.
		return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
	}

	private static int int32(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}
}
