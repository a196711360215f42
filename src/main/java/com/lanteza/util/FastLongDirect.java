/*
 * Reads long values from an in-memory table and finds the last value at or before a target by
 * searching the whole table.
 */
package com.lanteza.util;

import java.io.IOException;

public class FastLongDirect extends FastDirect implements IFastLongBuffer {
	public long get(int index) throws IOException {
		return value(index);
	}

	// in memory: the search needs no index
	public void generateIndex() {
	}

	public int findLastAtOrBefore(long value) throws IOException {
		return search(value, 0, getCount());
	}
}
