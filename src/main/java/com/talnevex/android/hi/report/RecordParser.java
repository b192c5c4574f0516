/*
 * Base for record-message parsers: loadFooter fills a private RecordIndex, and lookup, lookupList,
 * lookupInt and findMatchingInt read its rows by key. Helpers turn token fields into display text
 * and fall back to an empty string, a dash, zero or null instead of throwing.
 */
package com.talnevex.android.hi.report;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public abstract class RecordParser {
	private RecordIndex index = new RecordIndex();

	protected static String extractAngleContent(String message) {
		// Takes the text between the first '<' and the first '>'; with no '>' the substring throws
		// and null is returned.
		try {
			return message.substring(message.indexOf('<') + 1, message
					.indexOf('>'));
		} catch (Exception ex) {
		}
		return null;
	}

	private String formatDateRange(int firstField, int secondField) {
		String result = "";
		String resultOne = "-";
		String resultTwo = "-";
		String[] tokens = lookup("EA3");
		// Needs the first EA3 row to reach secondField; otherwise both parts stay as dashes,
		// giving "- -".
		if (tokens != null && tokens.length > secondField) {
			resultOne = formatDate(tokens[firstField]);
			resultTwo = formatMonthDay(tokens[secondField]);
		}
		result = resultOne + " " + resultTwo;
		return result;
	}

	protected String formatDate(String ymd) {
		String result = "";
		// Six characters are read as three two-digit fields, and an unparsable field becomes 1.
		// Month is reduced by 1 because Calendar months start at 0.
		if (ymd != null && ymd.length() == 6) {
			int year = parseIntRange(ymd, 0, 2, 1);
			int month = parseIntRange(ymd, 2, 4, 1);
			int date = parseIntRange(ymd, 4, 6, 1);
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DATE, date);
			DateFormat format = DateFormat
					.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			result = format.format(cal.getTime());
		}
		return result;
	}

	protected String formatMonthDay(String mmdd) {
		String result = "";
		if (mmdd != null && mmdd.length() >= 4) {
			int month = parseIntRange(mmdd, 0, 2, 0);
			int date = parseIntRange(mmdd, 2, 4, 0);
			// For "0315" this gives "03.15"; unparsable digits become 0, and characters past the
			// fourth are ignored.
			result = String.format("%02d.%02d", month, date);
		}
		return result;
	}

	protected static String extractInnerText(String xml) {
		try {
			// Takes the text after the first '>' up to the last '<'; on failure the input is
			// returned unchanged.
			return xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf('<'));
		} catch (Exception ex) {

		}
		return xml;
	}

	public String getLabel() {
		String result = null;
		String[] tokens = lookup("EA3");
		result = getField(tokens, 1);
		return result;
	}

	private int parseIntAt(int index, String[] tokens) {
		int result = 0;
		// Missing, short or non-numeric tokens all yield 0.
		if (tokens != null && tokens.length > index) {
			try {
				result = Integer.parseInt(tokens[index]);
			} catch (Exception ex) {

			}
		}
		return result;
	}

	private int parseIntRange(String token, int start, int end, int defaultValue) {
		int result = defaultValue;
		try {
			String sub = token.substring(start, end);
			result = Integer.parseInt(sub);
		} catch (Exception ex) {
		}
		return result;
	}

	protected int lookupInt(String key, int sequence) {
		int result = 0;
		ArrayList<String[]> list = lookupList(key);
		if (list != null && list.size() > 0) {
			String[] tokens = list.get(0);
			result = parseIntAt(sequence, tokens);
		}
		return result;
	}

	protected int parseIntField(String[] tokens, int index) {
		return parseIntAt(index, tokens);
	}

	/**
	 * Non-static inner class, so each Record needs an enclosing RecordParser instance; children
	 * holds nested records.
	 */
	public class Record {
		public long time;
		public String label;
		public String first = null;
		public String second = null;
		public String third = null;
		public ArrayList<Record> children = new ArrayList<Record>();

		public boolean flagged;
		public boolean enabled = true;
	}

	protected ArrayList<String[]> lookupList(String key) {
		return index.getAll(key);
	}

	protected String getRangeText() {
		return formatDateRange(2, 3);
	}

	protected String getOtherRangeText() {
		return formatDateRange(5, 6);
	}

	protected String[] lookup(String key) {
		return index.first(key);
	}

	protected int findMatchingInt(String key, int firstField, String firstValue,
			int secondField, String secondValue, int yieldField) {
		int result = 0;
		ArrayList<String[]> rows = lookupList(key);
		String[] matching = null;
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				String[] tokens = rows.get(i);
				// Rows too short for either field are skipped. The first row whose two fields both
				// match, ignoring case, supplies yieldField, and no match gives 0.
				if (tokens.length > firstField && tokens.length > secondField) {
					String token0 = tokens[firstField];
					String token1 = tokens[secondField];
					if (firstValue.equalsIgnoreCase(token0)
							&& secondValue.equalsIgnoreCase(token1)) {
						matching = tokens;
						break;
					}
				}
			}
		}
		if (matching != null) {
			result = parseIntField(matching, yieldField);
		}
		return result;
	}

	protected String getField(String[] tokens, int i) {
		String result = "";
		if (tokens == null)
			return result;
		if (tokens.length <= i)
			return result;
		result = tokens[i];
		return result;
	}

	protected void loadFooter(String footer) {
		// The index is built from the whole footer before trimming, so a failure in the later
		// parsing still leaves lookups working.
		index.load(footer);
		try {
			int start = footer.lastIndexOf(">");
			// Drops the last '>', the two characters after it and everything before it, plus the
			// final two characters; any exception here is swallowed.
			String trim = footer.substring(start + 3, footer.length() - 2);
			if (trim.length() > 0) {
				String[] tokens = trim.split("\\|");
				String coupons = tokens[0];
				String credits = tokens[1];
				String payment = tokens[2];
			}
		} catch (Exception ex) {
		}

	}

}
