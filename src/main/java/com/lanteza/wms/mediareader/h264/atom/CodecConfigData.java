package com.lanteza.wms.mediareader.h264.atom;

// A decoder configuration record of a sample entry: its bytes, profile and level
public abstract class CodecConfigData {
	private byte[] codecSpecificBytes = null;
	/**
	 * As the record gives them; subclasses add codec-specific fields.
	 */
	private int profile = 0;
	private int level = 0;

	public byte[] getCodecSpecificBytes() {
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes) {
		this.codecSpecificBytes = codecSpecificBytes;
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
