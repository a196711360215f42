package com.lanteza.wms.drm.playready;

// An encrypted track: its original format and its default encryption
public class PlayReadyTrackInfo {
	private String dataType = null;
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getAlgorithmID() {
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID) {
		this.algorithmID = algorithmID;
	}

	public int getIvSize() {
		return ivSize;
	}

	public void setIvSize(int ivSize) {
		this.ivSize = ivSize;
	}

	public byte[] getKeyID() {
		return keyID;
	}

	public void setKeyID(byte[] keyID) {
		this.keyID = keyID;
	}
}
