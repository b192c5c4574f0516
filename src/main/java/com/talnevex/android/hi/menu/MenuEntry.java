/*
 * A menu item keyed by a single code byte, with public, mutable id, title, icon and visibility
 * (shown until cleared); isSpecial and isBarcode test that byte against fixed values, the barcode
 * pair being a subset of the special ones.
 */
package com.talnevex.android.hi.menu;

import java.io.Serializable;

/**
 * Items are identified by their code byte; matchesCode compares only that, not itemId.
 */
public class MenuEntry implements Serializable {
	private byte code;
	public long itemId;
	public String title;
	public int iconRes;
	public boolean visible = true;

	public MenuEntry(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}

	public boolean matchesCode(byte code) {
		return this.code == code;
	}

	/**
	 * True for three fixed codes and for both barcode codes.
	 */
	public boolean isSpecial() {
		return matchesCode((byte) -79)
				|| matchesCode((byte) -63)
				|| matchesCode((byte) -14) || isBarcode();
	}

	public boolean isBarcode() {
		return matchesCode((byte) -62)
				|| matchesCode((byte) -61);
	}
}
