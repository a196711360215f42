/*
 * Builds a small protected fragmented file byte by byte, parses it back and checks three things.
 * These are the movie-level protection header (system id and data), the track's encryption
 * parameters from the sinf inside the encv entry, and one index per fragment giving key id, IV
 * size and the file range of its IVs. The second fragment has no key id of its own, so it must
 * fall back to the track's key id and IV size.
 */
package com.lanteza.wms.mediareader.h264.util;

import static com.lanteza.wms.mediareader.h264.util.TestFiles.*;
import static org.junit.Assert.*;

import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Test;

// A PIFF file built here (ffmpeg writes none): it is also left as target/piff.mp4 for the README example
public class PiffTest {
	private static final byte[] SYSTEM_ID = ints(4, 0x9a04f079, 0x98404286, 0xab92e65b, 0xe0885f95);
	private static final byte[] TRACK_KEY = ints(4, 1, 2, 3, 4);
	private static final byte[] FRAGMENT_KEY = ints(4, 5, 6, 7, 8);

	/**
	 * Turns UUID text into its 16 bytes, most significant half first, which is how the extended
	 * type follows a uuid box header.
	 */
	private static byte[] uuid(String text) {
		UUID uuid = UUID.fromString(text);
		return ints(8, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	private static final byte[] FRAGMENT_BOX = uuid("a2394f52-5a9b-4f14-a244-6c427c648df4");

	@Test
	public void testProtectionBoxes() throws Exception {
		// Version and flags 0, then the system id, a 4-byte data size of 3, and the 3 data bytes
		// that come back as the extra data.
		byte[] protection = box("uuid", uuid("d08a4f18-10f3-4a82-b6c8-32d8aba183d3"), ints(4, 0), SYSTEM_ID, ints(4, 3), str("pro"));
		// frma gives the original format, reported later as the data type. The uuid box in schi
		// has flags 0, a 3-byte algorithm id of 1, an IV size of 8 and the 16-byte track key id.
		byte[] sinf = box("sinf", box("frma", str("avc1")), box("schm", ints(4, 0), str("piff"), ints(4, 0x10000)),
				box("schi", box("uuid", uuid("8974dbce-7be7-4c51-84f9-7148f9882554"), ints(4, 0), ints(3, 1), ints(1, 8), TRACK_KEY)));
		// A visual sample entry: 24 bytes before the 160x90 size, then resolution, data size,
		// frame count, a 32-byte compressor name, depth 24 and 0xffff, with the sinf after them.
		byte[] encv = box("encv", new byte[24], ints(2, 160, 90), ints(4, 0x480000, 0x480000, 0), ints(2, 1), new byte[32], ints(2, 24, 0xffff), sinf);
		byte[] moov = box("moov", protection, trak(1, "vide", "vmhd", encv));
		// a fragment with its own key id (flags 1), then one that takes the track's (flags 0); 8-byte IVs
		byte[] ownKey = box("uuid", FRAGMENT_BOX, ints(4, 1), ints(3, 1), ints(1, 8), FRAGMENT_KEY, ints(4, 2), new byte[16]);
		byte[] moof1 = box("moof", box("mfhd", ints(4, 0, 1)), box("traf", box("tfhd", ints(4, 0x18, 1, 40, 100)), box("trun", ints(4, 1, 2, 200)), ownKey));
		// Flags 0 leave only a sample count of 3, so the 24 IV bytes must be split using the
		// track's IV size of 8.
		byte[] trackKey = box("uuid", FRAGMENT_BOX, ints(4, 0), ints(4, 3), new byte[24]);
		byte[] moof2 = box("moof", box("mfhd", ints(4, 0, 2)), box("traf", box("tfhd", ints(4, 0x18, 1, 40, 100)), box("trun", ints(4, 1, 3, 200)), trackKey));
		byte[] mdat = box("mdat", new byte[300]);
		byte[] file = cat(moov, moof1, mdat, moof2, mdat);
		Files.createDirectories(Paths.get("target"));
		Files.write(Paths.get("target", "piff.mp4"), file);

		QTAtommoov parsed = parse("target/piff.mp4", new QTParseContext()).getMoovAtom();
		assertArrayEquals(SYSTEM_ID, parsed.getPlayReadyInfo().getSystemId());
		assertArrayEquals(str("pro"), parsed.getPlayReadyInfo().getExtraData());
		QTAtomtrak trak = parsed.getTrackById(1);
		PlayReadyTrackInfo trackInfo = trak.getMdiaAtom().getMinfAtom().getStblAtom().getPlayReadyTrackInfo();
		assertEquals("avc1", trackInfo.getDataType());
		assertEquals(1, trackInfo.getAlgorithmID());
		assertEquals(8, trackInfo.getIvSize());
		assertArrayEquals(TRACK_KEY, trackInfo.getKeyID());

		TreeMap<Integer, PlayReadySampleIndex> indexes = trak.getPlayReadyIndexes();
		assertEquals(2, indexes.size());
		// Indexes are keyed by the first sample of their fragment: 0 for moof1's 2 samples, then 2
		// for moof2.
		PlayReadySampleIndex first = indexes.get(0);
		assertTrue(first.isLocalKeyId());
		assertArrayEquals(FRAGMENT_KEY, first.getKeyID());
		assertEquals(16, first.getSize());
		// moof1 starts at moov.length and its IV box is its last child, so the 16 IV bytes end
		// exactly where moof1 ends.
		long firstIvs = moov.length + moof1.length - 16;
		assertEquals(firstIvs, first.getFilePos());
		PlayReadySampleIndex second = indexes.get(2);
		assertFalse(second.isLocalKeyId());
		assertArrayEquals(TRACK_KEY, second.getKeyID());
		assertEquals(8, second.getIvSize());
		assertEquals(24, second.getSize());
		// firstIvs + 16 is the end of moof1; from there the IVs lie past one mdat, in the last 24
		// bytes of moof2.
		assertEquals(firstIvs + 16 + mdat.length + moof2.length - 24, second.getFilePos());
	}
}
