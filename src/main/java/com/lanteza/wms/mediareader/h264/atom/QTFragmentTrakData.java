/*
 * Accumulates one track's sample values across fragments in plain lists, then flush turns them
 * into byte tables on the track's stbl. Callers add durations, sizes, sync samples, composition
 * offsets, chunks and chunk offsets while parsing, and call flush once afterwards. currentSample
 * is a separate counter that callers advance themselves.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// One track's samples collected from all fragments
public class QTFragmentTrakData {
	private int currentSample = 0;
	private List<Integer> sampleDurations = new ArrayList<Integer>();
	private List<Integer> sampleSizes = new ArrayList<Integer>();
	// 0-based sample numbers
	private List<Integer> syncSamples = new ArrayList<Integer>();
	private List<Integer> cttsOffsets = new ArrayList<Integer>();
	// stsc entries: first chunk, samples, sample description index
	private List<Integer> chunks = new ArrayList<Integer>();
	private List<Long> chunkFileOffsets = new ArrayList<Long>();

	public int getCurrentSample() {
		return currentSample;
	}

	public void incCurrentSample(int count) {
		currentSample += count;
	}

	public void addTimeToSample(int duration) {
		sampleDurations.add(duration);
	}

	public void addSampleSize(int size) {
		sampleSizes.add(size);
	}

	public void addSyncSample(int sample) {
		syncSamples.add(sample);
	}

	public void addCTTS(int offset) {
		cttsOffsets.add(offset);
	}

	public void addChunk(int samples, int sampleDescriptionIndex) {
		// The first chunk number is one more than the triples so far: with two chunks added the
		// list holds 6 values, and 6/3+1 gives 3. Each chunk gets its own stsc entry; runs are not
		// merged.
		chunks.add(chunks.size() / 3 + 1);
		chunks.add(samples);
		// 0: the tfhd gave none, so the first
		chunks.add(sampleDescriptionIndex > 0 ? sampleDescriptionIndex : 1);
	}

	public void addChunkFileOffset(long fileOffset) {
		chunkFileOffsets.add(fileOffset);
	}

	// sets the tables on the track's stbl in the boxes' own layouts
	public void flush(QTAtomstbl stbl) {
		List<Integer> stss = new ArrayList<Integer>();
		// Shifted because stss numbers samples from 1: a stored 0 becomes 1.
		for (int sample : syncSamples)
			stss.add(sample + 1);
		// Durations become count-and-value pairs at 4 bytes each, so 8 bytes an entry.
		stbl.setTimeToSample(table(new FastIntDirect(), runLengths(sampleDurations), 8, 4));
		stbl.setCttsValues(table(new FastIntDirect(), runLengths(cttsOffsets), 8, 4));
		stbl.setSampleSizes(table(new FastIntDirect(), sampleSizes, 4, 4));
		stbl.setSampleCount(sampleSizes.size());
		stbl.setSyncSamples(table(new FastLongDirect(), stss, 4, 4));
		stbl.setSampleToChunk(table(new FastIntDirect(), chunks, 12, 4));
		stbl.setChunkOffsets(table(new FastLongDirect(), chunkFileOffsets, 8, 8));
	}

	// sample count and value of each run of equal values, as in stts and ctts
	private static List<Integer> runLengths(List<Integer> values) {
		List<Integer> runs = new ArrayList<Integer>();
		for (int i = 0; i < values.size(); i++) {
			int last = runs.size() - 1;
			// runs always holds whole pairs, so last is odd when the list has any and -1 when it
			// is empty. A match at last bumps the count at last - 1. Values 512, 512, 1024 give 2,
			// 512, 1, 1024.
			if (last > 0 && runs.get(last).equals(values.get(i)))
				runs.set(last - 1, runs.get(last - 1) + 1);
			else {
				runs.add(1);
				runs.add(values.get(i));
			}
		}
		return runs;
	}

	private static <T extends IFastBuffer> T table(T table, List<? extends Number> values, int entrySize, int dataSize) {
		// ByteBuffer writes big-endian; an empty list gives an empty array.
		ByteBuffer bytes = ByteBuffer.allocate(values.size() * dataSize);
		for (Number value : values) {
			if (dataSize == 8)
				bytes.putLong(value.longValue());
			else
				bytes.putInt(value.intValue());
		}
		table.setEntrySize(entrySize);
		table.setDataSize(dataSize);
		table.setData(bytes.array());
		return table;
	}
}
