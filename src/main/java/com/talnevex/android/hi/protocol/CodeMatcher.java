/*
 * Decides whether a device, given an integer code and a name, belongs to one of three families.
 * Each test returns true when the code is in that family's fixed set or the name starts with one
 * of its prefixes. The three tests are independent, so one pair can match more than one family:
 * code 81 with name "PL7" passes both isHiCode and isPlCode.
 */
package com.talnevex.android.hi.protocol;

public class CodeMatcher {
	private static final String[] plPrefixes = {"PL", "LD", "LP", "BE", "BM", "RU", "PI", "CL"};
	private static final String[] hiPrefixes = {"HISM", "HIGO", "HIPE", "HIPM"};
	private static final String[] zPrefixes = {"ZS", "ZL", "ZC", "ZK", "ZP"};

	private static final int[] groupOneCodes = {29, 30, 31, 32, 33, 34, 41, 42, 46, 47, 48, 49};
	private static final int[] groupTwoCodes = {35, 36, 37, 38, 39, 40, 50, 51, 52};
	private static final int[] groupThreeCodes = {100, 102, 105, 107};
	private static final int[] groupFourCodes = {110, 111, 115, 116};
	private static final int[] groupFiveCodes = {120, 122, 124, 121, 123};

	private static boolean containsInt(int[] codes, int code) {
    for (int i = 0; i < codes.length; i++) {
      if(codes[i] == code) {
        return true;
      }
    }
    return false;
  }

  private static boolean startsWithAny(String[] prefixes, String name) {
    // A null name never matches a prefix, so a code miss with a null name gives false.
    if(name != null) {
      for (int i = 0; i < prefixes.length; i++) {
        if (name.startsWith(prefixes[i])) {
          return true;
        }
      }
    }
    return false;
  }

  // Matches by numeric code first, then by name prefix
  public static boolean isHiCode(int code, String name) {
    switch(code) {
      case 81:
      case 82:
      case 83:
      case 76:
        return true;
    }
	  return startsWithAny(hiPrefixes, name);
  }

  public static boolean isPlCode(int code, String name) {
    switch(code) {
      case 70:
      case 75:
      case 80:
      case 90:
      case 91:
      case 94:
      case 95:
      case 98:
        return true;
    }
	  return startsWithAny(plPrefixes, name);
  }

  public static boolean isZCode(int code, String name) {
    // The five groups are tried in turn and the search stops at the first hit, so group order
    // changes only the work done, not the result. The name is consulted only when no group holds
    // the code: code 0 with name "ZK1" gives true through the prefix.
    boolean found = containsInt(groupOneCodes, code);
    if(!found) {
      found = containsInt(groupTwoCodes, code);
    }
    if(!found) {
      found = containsInt(groupThreeCodes, code);
    }
    if(!found) {
      found = containsInt(groupFourCodes, code);
    }
    if(!found) {
      found = containsInt(groupFiveCodes, code);
    }
    if(!found) {
      found = startsWithAny(zPrefixes, name);
    }
    return found;
  }

}
