/*
 * A movie fragment header box that keeps only its header fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom {
	public QTAtommfhd(QTAtom header) {
		super(header);
	}
}
