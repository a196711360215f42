/*
 * Holds what an HEVC configuration record yields: the frame rate, the display size after the
 * conformance window, and the profile and level. Each field stays 0 until set.
 */
package com.lanteza.wms.media.h265;

// What decodeHVCC finds in an hvcC box
public class H265CodecConfigInfo {
	/**
	 * Left at 0 when the SPS has no VUI or the VUI has no timing info.
	 */
	private double frameRate = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Set by decodeHVCC from the low 5 bits of record byte 1; the level comes from record byte 12.
	 */
	private int profile = 0;
	private int level = 0;

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public int getProfile() {
		return profile;
	}

	public void setProfile(int profile) {
		this.profile = profile;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
