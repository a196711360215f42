package com.lanteza.wms.drm.playready;

// A fragment's sample encryption box: its encryption and where its per-sample IV entries lie in the file
public class PlayReadySampleIndex extends PlayReadyKeyInfo {
	private int flags = 0;
	private boolean localKeyId = false;
	/**
	 * With size, locates the per-sample IV entries in the file.
	 */
	private long filePos = 0;
	private int size = 0;

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Set when the box carries its own key info rather than the track's default.
	 */
	public boolean isLocalKeyId() {
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId) {
		this.localKeyId = localKeyId;
	}

	public long getFilePos() {
		return filePos;
	}

	public void setFilePos(long filePos) {
		this.filePos = filePos;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
