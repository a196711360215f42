/*
 * Marks a traf atom; it adds nothing to the QTAtom header it wraps.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom {
	public QTAtomtraf(QTAtom header) {
		super(header);
	}
}
