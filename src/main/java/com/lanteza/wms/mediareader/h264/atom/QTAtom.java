package com.lanteza.wms.mediareader.h264.atom;

// A box header: its type, where it starts, its whole size and the size of its header
public class QTAtom {
	protected String type = null;
	protected long position = 0;
	protected long size = 0;
	protected int headerSize = 0;

	/**
	 * size covers the header and the payload.
	 */
	public QTAtom(String type, long position, long size, int headerSize) {
		this.type = type;
		this.position = position;
		this.size = size;
		this.headerSize = headerSize;
	}

	/**
	 * Copies the header fields so that a typed box can take over a parsed header.
	 */
	public QTAtom(QTAtom header) {
		this(header.type, header.position, header.size, header.headerSize);
	}

	public String getType() {
		return type;
	}

	public boolean isType(String type) {
		// Throws if this box's type is null.
		return this.type.equals(type);
	}

	public long getSize() {
		return size;
	}

	/**
	 * Payload bytes: a 100-byte box with an 8-byte header has 92.
	 */
	public long getDataSize() {
		return size - headerSize;
	}

	public String toString() {
		return type + " position: " + position + " size: " + size;
	}
}
