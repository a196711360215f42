package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// One box table of fixed-size values: entrySize bytes an entry, dataSize bytes a value
public interface IFastBuffer {
	public void setName(String name);

	/**
	 * entrySize sets the window granularity; dataSize sets the width of one value.
	 */
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	// the table held in memory
	public void setData(byte[] data);

	// the table read on demand, in windows of bufferSize bytes, from startPos of the reader
	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	/**
	 * Table size in bytes; getCount divides it by dataSize.
	 */
	public void setTotalSize(int totalSize);

	/**
	 * Sizes the read window for on-demand tables; does nothing for tables in memory.
	 */
	public void allocateBuffer();

	// the number of values
	public int getCount();
}
