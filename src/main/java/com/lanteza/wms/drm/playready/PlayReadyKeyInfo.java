package com.lanteza.wms.drm.playready;

// How samples are encrypted: the algorithm, the IV size and the key id
public abstract class PlayReadyKeyInfo {
	/**
	 * Kept as the box gives them; this class does not check the values.
	 */
	private int algorithmID = 0;
	private int ivSize = 0;
	/**
	 * Stores the array passed in; callers share it.
	 */
	private byte[] keyID = null;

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
