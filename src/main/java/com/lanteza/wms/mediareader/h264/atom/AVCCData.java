package com.lanteza.wms.mediareader.h264.atom;

// An H.264 decoder configuration record (avcC)
public class AVCCData extends CodecConfigData {
	/**
	 * The profile_compatibility byte, kept apart from profile and level.
	 */
	private int avcProfileCompat = 0;

	public void setAvcProfileCompat(int avcProfileCompat) {
		this.avcProfileCompat = avcProfileCompat;
	}
}
