/*
 * Splits a line-based message into '*'-separated token rows and groups them by their first token.
 * load builds the map, first and getAll read it, and the static findField scans raw text without
 * using the map.
 */
package com.talnevex.android.hi.report;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordIndex {
	private HashMap<String, ArrayList<String[]>> index;

	public static String findField(String tag, int index, String message) {
		String[] lines = message.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			line = line.replace("\r", "");
			String[] tokens = line.split("\\*");
			// A matching line with too few tokens is skipped, and the scan moves on to later lines
			// with the same tag.
			if (tokens[0].equals(tag)) {
				if (tokens.length > index) {
					return tokens[index];
				}
			}
		}
		return null;
	}

	protected String[] first(String key) {
		String[] result = null;
		ArrayList<String[]> list = getAll(key);
		if (list != null && list.size() > 0) {
			result = list.get(0);
		}
		return result;
	}

	protected ArrayList<String[]> getAll(String key) {
		ArrayList<String[]> result = null;
		if (key != null) {
			result = index.get(key);
		}
		return result;
	}

	public void load(String message) {
		// Each call replaces the whole map, so rows from an earlier message are dropped.
		index = new HashMap<String, ArrayList<String[]>>();
		String[] lines = message.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			line = line.replace("\r", "");
			String[] tokens = line.split("\\*");
			String key = tokens[0];
			ArrayList<String[]> list = null;
			if (index.get(key) != null) {
				list = index.get(key);
			} else {
				list = new ArrayList<String[]>();
			}
			// Rows sharing a key keep their line order, so first returns the earliest one.
			list.add(tokens);
			index.put(key, list);
		}
	}
}
