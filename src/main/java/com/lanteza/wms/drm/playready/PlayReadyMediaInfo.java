/*
 * Holds a protection system id and that system's extra data as byte arrays; both stay null until
 * set.
 */
package com.lanteza.wms.drm.playready;

// The PIFF protection system header of a file
public class PlayReadyMediaInfo {
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId() {
		return systemId;
	}

	public void setSystemId(byte[] systemId) {
		this.systemId = systemId;
	}

	public byte[] getExtraData() {
		return extraData;
	}

	public void setExtraData(byte[] extraData) {
		this.extraData = extraData;
	}
}
