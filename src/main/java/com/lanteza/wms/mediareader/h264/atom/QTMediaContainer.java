/*
 * Root of a parse: holds the moov atom, whether the file is fragmented and one QTFragmentTrakData
 * per track id, in insertion order. getFragmentTrakData creates that data on first request, so it
 * never returns null and later calls share one object. flush then copies each track's tables into
 * its stbl.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// A parsed file: its moov and, when fragmented, what the fragments add to each track
public class QTMediaContainer extends QTAtom {
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long position, long size, int headerSize) {
		super(type, position, size, headerSize);
	}

	public QTAtommoov getMoovAtom() {
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom) {
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented() {
		return fragmented;
	}

	public void setFragmented(boolean fragmented) {
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId) {
		QTFragmentTrakData trakData = fragmentTrakData.get(trackId);
		if (trakData == null) {
			trakData = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, trakData);
		}
		return trakData;
	}

	// hands each track's fragment tables to its stbl
	public void flush() {
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet()) {
			// moov must be set first; ids without a matching track are skipped.
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			if (trak != null)
				entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
