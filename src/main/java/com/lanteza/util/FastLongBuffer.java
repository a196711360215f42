/*
 * Reads long values from a reader-backed table and finds the last value at or before a target.
 * generateIndex records each window's first value, so a later search loads one window rather than
 * values spread across the table.
 */
package com.lanteza.util;

import java.io.IOException;
import java.util.Arrays;

public class FastLongBuffer extends FastBuffer implements IFastLongBuffer {
	// the first value of each window
	private long[] windowFirstValues = null;

	public long get(int index) throws IOException {
		return value(index);
	}

	public void generateIndex() throws IOException {
		int perWindow = getValuesPerWindow();
		// Ceiling division: 10 values at 4 per window need 3 windows.
		windowFirstValues = new long[(getCount() + perWindow - 1) / perWindow];
		for (int window = 0; window < windowFirstValues.length; window++)
			windowFirstValues[window] = value(window * perWindow);
	}

	public int findLastAtOrBefore(long value) throws IOException {
		if (windowFirstValues == null)
			return search(value, 0, getCount());
		int window = Arrays.binarySearch(windowFirstValues, value);
		// A miss returns -(insertion point) - 1, so this picks the window before the insertion
		// point. It gives -1 when the target is below every first value.
		if (window < 0)
			window = -window - 2;
		// several windows may begin with the value: the last of them holds the last match
		while (window + 1 < windowFirstValues.length && windowFirstValues[window + 1] <= value)
			window++;
		if (window < 0)
			return -1;
		int perWindow = getValuesPerWindow();
		// Only the chosen window is searched, and the last window is cut off at the table's end.
		return search(value, window * perWindow, Math.min(getCount(), (window + 1) * perWindow));
	}
}
