/*
 * Checks that tables read on demand through an index reader give the same values as tables held in
 * memory. It also checks that a windowed long table loads the expected windows and answers
 * findLastAtOrBefore with few seeks. The overridden seek in the second test counts into the shared
 * seeks field.
 */
package com.lanteza.util;

import static com.lanteza.wms.mediareader.h264.util.TestFiles.*;
import static org.junit.Assert.*;

import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.example.MediaInfo;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

// The tables in memory and read through the index reader
public class FastBufferTest {
	private int seeks = 0;

	// every table of more than 16 bytes goes through the index reader, and reads the same
	@Test
	public void testTablesThroughIndexReader() throws Exception {
		String path = RESOURCES + "h264_aac.mp4";
		QTParseContext indexed = new QTParseContext();
		indexed.setIndexFilePtr(new MediaInfo.FileReader(path));
		indexed.setIndexBufferSize(16);
		// Parsing the same file with the default context keeps every table in memory for
		// comparison.
		List<QTAtomtrak> memory = parse(path, new QTParseContext()).getMoovAtom().getTraks();
		List<QTAtomtrak> disk = parse(path, indexed).getMoovAtom().getTraks();
		// Tracks are paired by position, which relies on both parses listing them in the same
		// order.
		for (int t = 0; t < memory.size(); t++) {
			QTAtomstbl m = memory.get(t).getMdiaAtom().getMinfAtom().getStblAtom();
			QTAtomstbl d = disk.get(t).getMdiaAtom().getMinfAtom().getStblAtom();
			assertSameInts(m.getTimeToSample(), d.getTimeToSample());
			assertSameInts(m.getSampleToChunk(), d.getSampleToChunk());
			assertSameInts(m.getSampleSizes(), d.getSampleSizes());
			assertSameLongs(m.getChunkOffsets(), d.getChunkOffsets());
			assertSameLongs(m.getSyncSamples(), d.getSyncSamples());
		}
	}

	private static void assertSameInts(IFastIntBuffer memory, IFastIntBuffer disk) throws IOException {
		if (memory == null) {
			// A table missing in memory must be missing on disk too.
			assertNull(disk);
			return;
		}
		assertTrue(memory instanceof FastIntDirect);
		// Predicts the type from count times four against the 16-byte buffer: 4 values stay
		// direct, while 5 go to FastIntBuffer.
		assertEquals(memory.getCount() * 4 > 16, disk instanceof FastIntBuffer);
		assertEquals(memory.getCount(), disk.getCount());
		for (int i = 0; i < memory.getCount(); i++)
			assertEquals(memory.get(i), disk.get(i));
	}

	private static void assertSameLongs(IFastLongBuffer memory, IFastLongBuffer disk) throws IOException {
		if (memory == null) {
			assertNull(disk);
			return;
		}
		assertEquals(memory.getCount() * 4 > 16, disk instanceof FastLongBuffer);
		assertEquals(memory.getCount(), disk.getCount());
		for (int i = 0; i < memory.getCount(); i++)
			assertEquals(memory.get(i), disk.get(i));
	}

	// 8-byte values, a buffer of 20 bytes: windows of two whole values; the look-up loads one window
	@Test
	public void testWindowsAndLookup() throws Exception {
		long[] values = {10, 20, 30, 40, 50, 60, 70};
		byte[] table = ints(8, values);
		// Five leading bytes sit before the 56-byte table, so the reader starts at position 5.
		String path = write(cat(new byte[5], table));
		FastLongDirect memory = new FastLongDirect();
		memory.setEntrySize(8);
		memory.setDataSize(8);
		memory.setData(table);
		FastLongBuffer disk = new FastLongBuffer();
		disk.setEntrySize(8);
		disk.setDataSize(8);
		disk.setBufferSize(20);
		disk.setRandomAccessReader(new MediaInfo.FileReader(path) {
			public void seek(long pos) throws IOException {
				seeks++;
				super.seek(pos);
			}
		});
		disk.setRandomAccessReaderStartPos(5);
		disk.setTotalSize(table.length);
		disk.allocateBuffer();
		disk.generateIndex();
		// 20 bytes hold two 8-byte values, so 7 values take 4 windows, matching the 4 seeks
		// expected from building the index.
		assertEquals(4, seeks);
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], disk.get(i));

		// Each pair is a key and its expected index: 5 is below the first value and gives -1, 29
		// falls after 20 and gives 1, and 99 is past the last value and gives 6.
		long[][] lookups = {{5, -1}, {10, 0}, {29, 1}, {30, 2}, {45, 3}, {70, 6}, {99, 6}};
		for (long[] lookup : lookups) {
			assertEquals(lookup[1], memory.findLastAtOrBefore(lookup[0]));
			// Reset after the in-memory lookup so that the count covers only the disk lookup.
			seeks = 0;
			assertEquals(lookup[1], disk.findLastAtOrBefore(lookup[0]));
			assertTrue(seeks <= 1);
		}
	}
}
