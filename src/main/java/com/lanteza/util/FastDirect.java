/*
 * Holds a whole table as one byte array and reads fixed-width big-endian values from it by index.
 * The reader and window setters do nothing here; FastBuffer overrides them, together with value,
 * to read on demand. search is a binary search written against value, so it serves both kinds
 * through that override.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.io.IOException;

// A table held in memory
public abstract class FastDirect implements IFastBuffer {
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;
	protected int totalSize = 0;

	public void setName(String name) {
		this.name = name;
	}

	public void setEntrySize(int entrySize) {
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void setData(byte[] data) {
		this.data = data;
		// setData makes the whole array the table; a later setTotalSize can shorten it.
		this.totalSize = data.length;
	}

	// in memory: nothing is read through a reader
	public void setBufferSize(int bufferSize) {
	}

	public void setRandomAccessReader(IRandomAccessReader reader) {
	}

	public void setRandomAccessReaderStartPos(long startPos) {
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public void allocateBuffer() {
	}

	public int getCount() {
		// Integer division drops a trailing partial value: 10 bytes with dataSize 4 give 2.
		return totalSize / dataSize;
	}

	protected long value(int index) throws IOException {
		// Index i starts at byte i * dataSize.
		return BufferUtils.byteArrayToLong(data, index * dataSize, dataSize);
	}

	// the last index in [from, to) whose value is at or before value, or -1
	protected int search(long value, int from, int to) throws IOException {
		int found = -1;
		int lo = from;
		int hi = to - 1;
		while (lo <= hi) {
			// The unsigned shift halves the sum correctly even if lo + hi overflows into the sign
			// bit.
			int mid = (lo + hi) >>> 1;
			// A match moves lo past mid, so the loop ends on the last match. For values 1, 3, 3,
			// 5, searching for 3 gives index 2; searching for 0 leaves found at -1.
			if (value(mid) <= value) {
				found = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return found;
	}
}
