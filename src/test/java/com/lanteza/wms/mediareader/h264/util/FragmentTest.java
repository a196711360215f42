/*
 * Checks that a fragmented MP4 is folded into ordinary per-track sample tables: each track run in
 * a moof becomes a chunk, and its sample count, sizes, durations, sync samples and composition
 * offsets are added to the track's stbl. One test reads a real file and cross-checks the tables by
 * walking every top-level box and matching the chunk byte ranges against each mdat payload. The
 * other test builds three small fragments in memory to cover each way a chunk offset is derived.
 */
package com.lanteza.wms.mediareader.h264.util;

import static com.lanteza.wms.mediareader.h264.util.TestFiles.*;
import static org.junit.Assert.*;

import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.TreeMap;

import org.junit.Test;

// Fragmented MP4 into per-track sample tables
public class FragmentTest {
	private static QTAtomstbl stbl(QTAtomtrak trak) {
		return trak.getMdiaAtom().getMinfAtom().getStblAtom();
	}

	// ffmpeg -movflags frag_keyframe+empty_moov, a key frame every 10 frames (values as ffprobe reports them)
	@Test
	public void testFragmentedFile() throws Exception {
		QTMediaContainer container = parse("frag.mp4");
		assertTrue(container.isFragmented());
		QTAtomtrak video = container.getMoovAtom().getTrackById(1);
		QTAtomstbl stbl = stbl(video);
		assertEquals(100, stbl.getSampleCount());
		// 100 samples of 512 ticks each give the media duration of 51200.
		assertEquals(51200, video.getMdiaAtom().getDuration());
		// Time-to-sample is read as flat (count, delta) pairs, so a count of 2 means one entry
		// covering all 100 samples.
		assertEquals(2, stbl.getTimeToSample().getCount());
		assertEquals(512, stbl.getTimeToSample().get(1));
		assertEquals(10, stbl.getSyncSamples().getCount());
		// Sync sample numbers are 1-based, so a key frame every 10 frames gives 1, 11, ..., 91.
		for (int i = 0; i < 10; i++)
			assertEquals(10 * i + 1, stbl.getSyncSamples().get(i));
		assertEquals(1024, stbl.getCttsValues().get(1));
		QTAtomtrak audio = container.getMoovAtom().getTrackById(2);
		assertEquals(174, stbl(audio).getSampleCount());
		assertEquals(179928, audio.getMdiaAtom().getDuration());

		// each chunk's samples: bytes by offset; together they fill each mdat's data exactly
		TreeMap<Long, Long> chunks = new TreeMap<Long, Long>();
		for (QTAtomtrak trak : container.getMoovAtom().getTraks()) {
			QTAtomstbl table = stbl(trak);
			int sample = 0;
			for (int chunk = 0; chunk < table.getChunkOffsets().getCount(); chunk++) {
				long bytes = 0;
				// Sample-to-chunk is read as three values per chunk, and the middle one is that
				// chunk's sample count. Sample sizes are summed in order across all chunks, so the
				// running index must end exactly at the sample count.
				for (int i = 0; i < table.getSampleToChunk().get(3 * chunk + 1); i++)
					bytes += table.getSampleSizes().get(sample++);
				chunks.put(table.getChunkOffsets().get(chunk), bytes);
			}
			assertEquals(table.getSampleCount(), sample);
		}
		RandomAccessFile file = new RandomAccessFile(RESOURCES + "frag.mp4", "r");
		while (file.getFilePointer() < file.length()) {
			QTAtom atom = QTUtils.readAtomHeader(file);
			if (atom.isType("mdat")) {
				long pos = file.getFilePointer();
				long end = pos + atom.getDataSize();
				// chunks.remove returns null for an offset that is not a chunk start, and unboxing
				// that null throws. So any gap or overlap between chunks inside an mdat fails the
				// test.
				while (pos < end)
					pos += chunks.remove(pos);
				assertEquals(end, pos);
			}
			// The data of every box is skipped, mdat included, because the loop above moves only
			// the local pos and not the file pointer.
			QTUtils.skipBytesLong(file, atom.getDataSize());
		}
		file.close();
		// An empty map shows that no chunk points outside an mdat.
		assertTrue(chunks.isEmpty());
	}

	// data offsets: a base offset in the tfhd, the moof as base (no base offset), and none: the mdat's data
	@Test
	public void testDataOffsets() throws Exception {
		byte[] moov = box("moov", trak(1, "vide", "vmhd"));
		// tfhd flags 0x19 carry a base data offset of 5000, a default sample duration of 40 and a
		// default size of 100. trun flags 1 add a data offset of 8 for its 2 samples, so the first
		// chunk is at 5008.
		byte[] moofBase = box("moof", box("traf", box("tfhd", ints(4, 0x19, 1), ints(8, 5000), ints(4, 40, 100)), box("trun", ints(4, 1, 2, 8))));
		// Without a base offset the moof's own start is the base, so these 3 samples start 16
		// bytes into moofNoBase.
		byte[] moofNoBase = box("moof", box("traf", box("tfhd", ints(4, 0x18, 1, 40, 100)), box("trun", ints(4, 1, 3, 16))));
		// This trun has no data offset, so its one sample is expected at the start of the next
		// mdat's data, 8 bytes past that mdat's header, as lastMdatData computes.
		byte[] moofNone = box("moof", box("traf", box("tfhd", ints(4, 0x18, 1, 40, 100)), box("trun", ints(4, 0, 1))));
		byte[] mdat = box("mdat", new byte[600]);
		long moofNoBasePos = moov.length + moofBase.length + mdat.length;
		long lastMdatData = moofNoBasePos + moofNoBase.length + mdat.length + moofNone.length + 8;
		QTMediaContainer container = parse(write(cat(moov, moofBase, mdat, moofNoBase, mdat, moofNone, mdat)), new QTParseContext());
		QTAtomstbl stbl = stbl(container.getMoovAtom().getTrackById(1));
		IFastLongBuffer offsets = stbl.getChunkOffsets();
		assertEquals(3, offsets.getCount());
		assertEquals(5008, offsets.get(0));
		assertEquals(moofNoBasePos + 16, offsets.get(1));
		assertEquals(lastMdatData, offsets.get(2));
		// 2 + 3 + 1 samples of default size 100 and duration 40. The single time-to-sample entry
		// counts 6, and 6 × 40 gives the duration of 240.
		assertEquals(6, stbl.getSampleCount());
		assertEquals(100, stbl.getSampleSizes().get(5));
		assertEquals(6, stbl.getTimeToSample().get(0));
		assertEquals(240, container.getMoovAtom().getTrackById(1).getMdiaAtom().getDuration());
	}
}
