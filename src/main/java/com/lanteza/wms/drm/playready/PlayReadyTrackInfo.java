package com.lanteza.wms.drm.playready;

// An encrypted track: its original format and its default encryption
public class PlayReadyTrackInfo extends PlayReadyKeyInfo {
	/**
	 * The sample entry format the track had before encryption.
	 */
	private String dataType = null;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
