/*
 * Single-method callback asking the implementer to refresh its functions.
 */
package com.talnevex.android.hi;

public interface GridListener {
	public void refreshFunctions();
}
