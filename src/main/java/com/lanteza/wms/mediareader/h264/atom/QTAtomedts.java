/*
 * An edts box that keeps only the type, position and sizes copied from its header.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom {
	public QTAtomedts(QTAtom header) {
		super(header);
	}
}
