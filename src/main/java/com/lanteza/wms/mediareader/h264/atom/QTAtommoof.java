/*
 * A movie fragment box that keeps one fragment record per track id, in first-seen order, along
 * with its own file offset. When the mdat is known, setMdatFileOffset passes its data offset to
 * each fragment still flagged as lacking one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom {
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragments = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom header) {
		super(header);
	}

	public long getMoofFileOffset() {
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset) {
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId) {
		// A lookup creates and registers a record on first use, so it never returns null, and
		// every id asked for becomes a fragment.
		QTFragmentMfhdData fragment = fragments.get(trackId);
		if (fragment == null) {
			fragment = new QTFragmentMfhdData();
			fragment.trakId = trackId;
			fragments.put(trackId, fragment);
		}
		return fragment;
	}

	// the fragments whose data offset was unknown start at the mdat's data
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer) {
		for (QTFragmentMfhdData fragment : fragments.values()) {
			// Clearing the flag stops a second call from adding the same offset again.
			if (fragment.doFileoffset) {
				mediaContainer.getFragmentTrakData(fragment.trakId).addChunkFileOffset(mdatFileOffset);
				fragment.doFileoffset = false;
			}
		}
	}
}
