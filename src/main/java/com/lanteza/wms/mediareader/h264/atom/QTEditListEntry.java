package com.lanteza.wms.mediareader.h264.atom;

// One elst entry: duration in the movie timescale, start in the media timescale (-1: empty edit), rate
public class QTEditListEntry {
	public long trackDuration = 0;
	public long mediaTime = 0;
	/**
	 * Stays 1.0 unless the entry gives another rate.
	 */
	public double mediaRate = 1.0;
}
