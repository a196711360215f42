/*
 * Keeps a user data atom's name, its payt type and string, hint information by type and iTunes
 * tags by key. Both maps are LinkedHashMaps, so iteration follows insertion order, and adding an
 * existing key replaces its value without moving it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom {
	private String name = null;
	/**
	 * Stored only; no getter reads it back.
	 */
	private int paytType = 0;
	private String paytStr = null;
	// hint track information entries by type
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();
	// iTunes tags by key
	private Map<String, String> ilstData = new LinkedHashMap<String, String>();

	public QTAtomudta(QTAtom header) {
		super(header);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPaytType(int paytType) {
		this.paytType = paytType;
	}

	public String getPaytStr() {
		return paytStr;
	}

	public void setPaytStr(String paytStr) {
		this.paytStr = paytStr;
	}

	public Map<String, byte[]> getHinfData() {
		return hinfData;
	}

	public void addHinfData(String type, byte[] data) {
		hinfData.put(type, data);
	}

	public Map<String, String> getIlstData() {
		return ilstData;
	}

	public void addIlstData(String key, String value) {
		ilstData.put(key, value);
	}
}
