/*
 * A media information box holding its media type and the sample table box inside it; each stays
 * null until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomminf extends QTAtom {
	// from the media header: vide, soun, hint or text
	private String minfType = null;
	private QTAtomstbl stblAtom = null;

	public QTAtomminf(QTAtom header) {
		super(header);
	}

	public String getMinfType() {
		return minfType;
	}

	public void setMinfType(String minfType) {
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom() {
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom) {
		this.stblAtom = stblAtom;
	}
}
