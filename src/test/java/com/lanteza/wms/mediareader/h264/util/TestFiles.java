/*
 * Helpers shared by the parser tests. parse runs QTUtils over a file through the example's
 * FileReader, using the whole file length as the container size. write stores built bytes in a
 * temp file so they parse the same way as a real file. ints, str, cat and box compose boxes byte
 * by byte, and trak wraps sample entries in a minimal track.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.example.MediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Parses test files through the example's reader, and builds the boxes that ffmpeg can't write
public class TestFiles {
	public static final String RESOURCES = "src/test/resources/";

	public static QTMediaContainer parse(String path, QTParseContext parseContext) throws Exception {
		MediaInfo.FileReader reader = new MediaInfo.FileReader(path);
		return QTUtils.parseQTMediaContainer(reader, reader.length(), parseContext);
	}

	public static QTMediaContainer parse(String resource) throws Exception {
		return parse(RESOURCES + resource, new QTParseContext());
	}

	public static String write(byte[] bytes) throws Exception {
		File file = File.createTempFile("qtutils", ".mp4");
		// Temp files are deleted only when the JVM exits, so a test's files stay readable while it
		// runs.
		file.deleteOnExit();
		Files.write(file.toPath(), bytes);
		return file.getPath();
	}

	public static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	// big-endian values of size bytes each
	public static byte[] ints(int size, long... values) {
		byte[] bytes = new byte[size * values.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)(values[i / size] >> (8 * (size - 1 - i % size)));
		return bytes;
	}

	public static byte[] str(String text) {
		// ISO-8859-1 maps each char to one byte, so a four-letter type always takes four bytes.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] box(String type, byte[]... parts) {
		byte[] body = cat(parts);
		// The 4-byte size includes the 8-byte header, so box("free") is 8 bytes long with size 8.
		return cat(ints(4, body.length + 8), str(type), body);
	}

	// tkhd, mdhd (timescale 1000), hdlr and a minf with its media header and an stbl holding the stsd entries
	public static byte[] trak(int trackId, String handler, String mediaHeader, byte[]... stsdEntries) {
		// tkhd gets version and flags, two times, the track id, a reserved word and a zero
		// duration, then 60 zero bytes. mdhd gives timescale 1000 and duration 0. hdlr has 13 zero
		// bytes after the handler type.
		return box("trak", box("tkhd", ints(4, 0, 0, 0, trackId, 0, 0), new byte[60]),
				box("mdia", box("mdhd", ints(4, 0, 0, 0, 1000, 0, 0)), box("hdlr", ints(4, 0, 0), str(handler), new byte[13]),
						box("minf", box(mediaHeader, ints(4, 0, 0)), box("stbl", box("stsd", ints(4, 0, stsdEntries.length), cat(stsdEntries))))));
	}
}
