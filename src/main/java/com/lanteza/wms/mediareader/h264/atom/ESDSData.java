package com.lanteza.wms.mediareader.h264.atom;

// An MPEG-4 elementary stream descriptor (esds)
public class ESDSData {
	public int esId = 0;
	public int objectType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	/**
	 * Unsigned 32-bit in the descriptor, so it is held in a long.
	 */
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	// e.g. the AAC AudioSpecificConfig
	public byte[] decoderSpecificInfo = null;
}
