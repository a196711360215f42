package com.lanteza.util;

import java.io.IOException;

public interface IFastLongBuffer extends IFastBuffer {
	public long get(int index) throws IOException;

	/**
	 * Builds the per-window index that findLastAtOrBefore uses; does nothing in memory.
	 */
	public void generateIndex() throws IOException;

	// the index of the last value at or before value (the table is sorted), or -1
	public int findLastAtOrBefore(long value) throws IOException;
}
