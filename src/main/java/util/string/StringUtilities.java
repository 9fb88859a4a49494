/*
 * Static helpers that take any CharSequence. Most go through toString() and hand the work to the
 * matching String method. isEmpty, the two subSequence methods and countEscapedChars work on the
 * sequence directly.
 */
package util.string;

/**
 * Static helpers that work on any <tt>CharSequence</tt>.
 */
public final class StringUtilities {

	/**
	 * Private, so the class is never instantiated; every member is static.
	 */
	private StringUtilities () {}

	public static CharSequence concat (CharSequence a, CharSequence b) {
		return a.toString() + b;
	}

	public static int indexOf (CharSequence s, char c) {
		return s.toString().indexOf(c);
	}

	public static int indexOf (CharSequence s, char c, int from) {
		return s.toString().indexOf(c, from);
	}

	public static int indexOf (CharSequence s, String str) {
		return s.toString().indexOf(str);
	}

	public static int lastIndexOf (CharSequence s, char c) {
		return s.toString().lastIndexOf(c);
	}

	public static boolean isEmpty (CharSequence s) {
		return s.length() == 0;
	}

	public static boolean startsWith (CharSequence s, String prefix) {
		return s.toString().startsWith(prefix);
	}

	public static boolean startsWithIgnoreCase (CharSequence s, String prefix) {
		return startsWithIgnoreCase(s, prefix, 0);
	}

	/**
	 * Whether <tt>prefix</tt> appears at <tt>offset</tt> in <tt>s</tt>, ignoring case.
	 */
	public static boolean startsWithIgnoreCase (CharSequence s, String prefix, int offset) {
		// regionMatches returns false rather than throwing when offset is negative or the prefix
		// would run past the end. So startsWithIgnoreCase("LDIR", "ld", 0) is true, but ("LD",
		// "ldir", 0) is false.
		return s.toString().regionMatches(true, offset, prefix, 0, prefix.length());
	}

	public static CharSequence subSequence (CharSequence s, int start) {
		return s.subSequence(start, s.length());
	}

	public static CharSequence subSequence (CharSequence s, int start, int end) {
		return s.subSequence(start, end);
	}

	public static CharSequence trim (CharSequence s) {
		return s.toString().trim();
	}

	/**
	 * Count the backslash escapes in <tt>s</tt>; each escape (backslash and the
	 * character after it) counts one.
	 */
	public static int countEscapedChars (CharSequence s) {
		int count = 0;
		// The extra i++ skips the escaped character, so two backslashes in a row count once and
		// the text a\tb counts 1; a lone backslash at the end still counts 1.
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\\') {
				count++;
				i++;
			}
		}
		return count;
	}
}
