/*
 * A media box holding the timescale, language, handler type and minf box, plus a duration that
 * grows as fragment samples are added.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommdia extends QTAtom {
	private long timescale = 0;
	private long duration = 0;
	private long fragDuration = 0;
	private int language = 0;
	private String subType = null;
	private QTAtomminf minfAtom = null;

	public QTAtommdia(QTAtom header) {
		super(header);
	}

	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	// the mdhd duration and what fragments added to it
	public long getDuration() {
		// Example: an mdhd duration of 0 plus three samples of 1024 each gives 3072.
		return duration + fragDuration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void incFragDuration(int sampleDuration) {
		// Each call adds one sample's duration. The int is widened into a long total, so the sum
		// doesn't wrap at 32 bits.
		fragDuration += sampleDuration;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	// the handler type
	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public QTAtomminf getMinfAtom() {
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom) {
		this.minfAtom = minfAtom;
	}
}
