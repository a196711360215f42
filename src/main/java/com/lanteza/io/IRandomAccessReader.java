package com.lanteza.io;

import java.io.IOException;

// The reader a caller hands to the parser: a file, or any other random-access source
public interface IRandomAccessReader {
	public long getFilePointer() throws IOException;

	/**
	 * Absolute byte offset in the source; FastBuffer seeks to its start position plus a window
	 * start.
	 */
	public void seek(long pos) throws IOException;

	public int read(byte[] buf, int off, int len) throws IOException;

	public String getPath();
}
