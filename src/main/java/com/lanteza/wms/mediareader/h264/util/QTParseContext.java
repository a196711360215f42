package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// What a caller chooses for one parse, and the buffer the parse reuses
public class QTParseContext {
	private byte[] atomBuffer = null;
	private int indexRefCount = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private int trackIndex = 0;
	// when set, tables larger than indexBufferSize are read on demand through it
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * 64 KiB by default; the test lowers it to 16 bytes to force on-demand reads.
	 */
	private int indexBufferSize = 64 * 1024;
	private int clientId = 0;

	// a reused buffer at least size bytes long
	public byte[] getAtomBuffer(int size) {
		// The buffer grows but never shrinks, may be longer than size, and still holds bytes from
		// earlier uses.
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}

	public void incIndexRefCount() {
		indexRefCount++;
	}

	public boolean isParseAudioTrack() {
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack) {
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack() {
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack) {
		this.parseVideoTrack = parseVideoTrack;
	}

	public int getAndIncTrackIndex() {
		// The first call returns 0, and each later call returns the next index.
		return trackIndex++;
	}

	public IRandomAccessReader getIndexFilePtr() {
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr) {
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexBufferSize() {
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize) {
		this.indexBufferSize = indexBufferSize;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
}
