/*
 * Public fields for the values of an Opus specific box; channelMapping stays null unless set.
 */
package com.lanteza.wms.mediareader.h264.atom;

// An Opus specific box (dOps)
public class DOPSData {
	public int version = 0;
	public int outputChannelCount = 0;
	public int preSkip = 0;
	public long inputSampleRate = 0;
	public int outputGain = 0;
	public int channelMappingFamily = 0;
	public int streamCount = 0;
	public int coupledCount = 0;
	public byte[] channelMapping = null;
}
