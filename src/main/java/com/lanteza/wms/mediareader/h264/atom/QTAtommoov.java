/*
 * A movie box holding its tracks in insertion order, a lookup by track id, the user data box and
 * the PlayReady header. addTrak and putTrack are separate calls, so a track is in both only if
 * both are called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QTAtommoov extends QTAtom {
	private List<QTAtomtrak> traks = new ArrayList<QTAtomtrak>();
	private Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	private QTAtomudta udtaAtom = null;
	private PlayReadyMediaInfo playReadyInfo = null;

	public QTAtommoov(QTAtom header) {
		super(header);
	}

	public void addTrak(QTAtomtrak trak) {
		traks.add(trak);
	}

	public List<QTAtomtrak> getTraks() {
		return traks;
	}

	public void putTrack(int trackId, QTAtomtrak trak) {
		tracksById.put(trackId, trak);
	}

	public QTAtomtrak getTrackById(int trackId) {
		return tracksById.get(trackId);
	}

	// the n-th video trak added, or null
	public QTAtomtrak getVideoTrack(int n) {
		for (QTAtomtrak trak : traks) {
			// Because of &&, n counts down only on video tracks: n = 1 skips the first video track
			// and returns the second.
			if (trak.isVideo() && n-- == 0)
				return trak;
		}
		return null;
	}

	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}
}
