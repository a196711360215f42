/*
 * Gathers one track's child atoms, ids, edit list and PlayReady sample indexes. isAudio and
 * isVideo decide from the handler subtype of the mdia atom, so both are false until setMdiaAtom is
 * called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadySampleIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom {
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	private int trackId = 0;
	/**
	 * A position number that MediaInfo prints beside the track id; this class only stores it.
	 */
	private int trackIndex = 0;
	/**
	 * Edit list entries in the order added; an empty list means none were added.
	 */
	private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
	// sample encryption indexes by the first sample of their fragment
	private TreeMap<Integer, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Integer, PlayReadySampleIndex>();

	public QTAtomtrak(QTAtom header) {
		super(header);
	}

	/**
	 * Handler subtype "soun" marks an audio track; the null check keeps a track with no mdia from
	 * throwing.
	 */
	public boolean isAudio() {
		return mdiaAtom != null && "soun".equals(mdiaAtom.getSubType());
	}

	public boolean isVideo() {
		return mdiaAtom != null && "vide".equals(mdiaAtom.getSubType());
	}

	public QTAtommdia getMdiaAtom() {
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom) {
		this.mdiaAtom = mdiaAtom;
	}

	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	public QTAtomtkhd getTkhdAtom() {
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom) {
		this.tkhdAtom = tkhdAtom;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public List<QTEditListEntry> getEditList() {
		return editList;
	}

	public void addEditListEntry(QTEditListEntry entry) {
		editList.add(entry);
	}

	public TreeMap<Integer, PlayReadySampleIndex> getPlayReadyIndexes() {
		return playReadyIndexes;
	}

	/**
	 * A second index with the same first sample replaces the first. The TreeMap keeps its keys
	 * sorted, so floor look-ups by sample number work.
	 */
	public void addPlayReadyIndex(int firstSample, PlayReadySampleIndex sampleIndex) {
		playReadyIndexes.put(firstSample, sampleIndex);
	}
}
