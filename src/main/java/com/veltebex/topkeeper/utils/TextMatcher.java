/*
 * Tests whether one CharSequence contains another, ignoring case. containsIgnoreCase slides the
 * search text over each possible start position and asks regionMatchesIgnoreCase whether that
 * window matches.
 */
package com.veltebex.topkeeper.utils;

public class TextMatcher {
    public static boolean containsIgnoreCase(CharSequence str, CharSequence searchStr)     {
        // A null on either side counts as no match.
        if(str == null || searchStr == null) return false;

        final int length = searchStr.length();
        // If the search text is longer than str, max is negative, the loop is skipped and the
        // result is false. An empty search text matches at position 0, so it returns true for any
        // non-null str.
        final int max = str.length() -length;

        boolean ignoreCase   = true;

        for (int i = 0; i <= max; i++) {
            if (regionMatchesIgnoreCase(str, ignoreCase, i, searchStr, 0, length)) {
                return true;
            }
        }

        return false;
    }
    private static boolean regionMatchesIgnoreCase(CharSequence srcText,
                                                  boolean ignoreCase, int toffset,
                                                  CharSequence otherText,
                                                  int ooffset, int len) {
        // Two Strings use String.regionMatches directly. Other CharSequence types, such as
        // StringBuilder, are compared character by character, where a pair matches if equal in
        // upper case or in lower case.
        if((srcText instanceof String) && (otherText instanceof String)) {
            return  ((String)srcText).regionMatches(ignoreCase, toffset, (String)otherText,
                                                ooffset, len);
        } else {
            while ( len-- > 0 ) {
                char c1 = srcText.charAt(toffset++);
                char c2 = otherText.charAt(ooffset++);
                if ( c1 == c2 ) {
                    continue;
                }
                if ( ignoreCase ) {
                    // If characters don't match but case may be ignored, convert to upper case and compare
                    if ( Character.toUpperCase(c1) == Character.toUpperCase(c2) ||
                            Character.toLowerCase(c1) == Character.toLowerCase(c2) ) {
                        continue;
                    }
                }
                return false;
            }
        }

        return true;
    }
}
