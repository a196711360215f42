/*
 * Serves table values from a reader instead of memory. It keeps one window of whole entries in
 * data and reloads it whenever an index falls in a different window. Callers set the reader, the
 * start position, the total size and the buffer size, then call allocateBuffer before the first
 * read.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.io.IOException;

// A table too large for memory: read on demand, one window of whole entries at a time
public abstract class FastBuffer extends FastDirect {
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int bufferSize = 0;
	protected int windowSize = 0;
	protected int loadedWindow = -1;

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader) {
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos) {
		this.startPos = startPos;
	}

	public void allocateBuffer() {
		// The window is the buffer size rounded down to whole entries, and never less than one
		// entry: bufferSize 1000 with entrySize 12 gives 996.
		windowSize = Math.max(entrySize, bufferSize - bufferSize % entrySize);
		data = new byte[windowSize];
		// No window has the number -1, so the first read always loads one.
		loadedWindow = -1;
	}

	protected int getValuesPerWindow() {
		return windowSize / dataSize;
	}

	protected long value(int index) throws IOException {
		int window = index / getValuesPerWindow();
		if (window != loadedWindow) {
			// The window's byte offset is computed in long, so a large window number times
			// windowSize doesn't wrap as an int.
			long windowStart = (long)window * windowSize;
			reader.seek(startPos + windowStart);
			// The last window may be short, so the read stops at totalSize.
			reader.read(data, 0, (int)Math.min(windowSize, totalSize - windowStart));
			loadedWindow = window;
		}
		return BufferUtils.byteArrayToLong(data, (index % getValuesPerWindow()) * dataSize, dataSize);
	}
}
