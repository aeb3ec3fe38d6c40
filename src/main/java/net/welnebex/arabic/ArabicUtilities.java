package net.welnebex.arabic;

/**
 * Arabic text helpers: detection, and shaping into the presentation forms (U+FE80-U+FEFC) so the
 * letters show joined.
 */
public class ArabicUtilities {

	private static final char FIRST = '\u0621';
	private static final char TATWEEL = '\u0640';
	private static final char LAM = '\u0644';
	/** Forms per letter from U+0621 to U+064A: 1 isolated only, 2 isolated/final, 4 all, 0 none. */
	private static final String FORMS = "122224242444442222444444440000004444444224";
	/** First form of each letter; the forms follow as isolated, final, initial, medial. */
	private static final char[] BASE = new char[FORMS.length()];
	/** Alefs that make a ligature with a lam before them, in ligature order from U+FEF5. */
	private static final String LAM_ALEFS = "\u0622\u0623\u0625\u0627";

	static {
		char next = '\uFE80';
		for (int i = 0; i < BASE.length; i++) {
			BASE[i] = next;
			next += FORMS.charAt(i) - '0';
		}
	}

	public static boolean hasArabicLetters(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= '\u0600' && c <= '\u06FF') || (c >= '\u0750' && c <= '\u077F')
					|| (c >= '\uFB50' && c <= '\uFDFF') || (c >= '\uFE70' && c <= '\uFEFF'))
				return true;
		}
		return false;
	}

	/**
	 * Replaces each Arabic letter with its joined form; other characters are kept. Null gives null.
	 */
	public static String reshape(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int forms = forms(c);
			if (forms == 0) {
				out.append(c);
				continue;
			}
			int p = neighbour(s, i, -1);
			int n = neighbour(s, i, 1);
			boolean joinsPrev = p >= 0 && (forms(s.charAt(p)) == 4 || s.charAt(p) == TATWEEL);
			if (c == LAM && n >= 0 && LAM_ALEFS.indexOf(s.charAt(n)) >= 0) {
				out.append((char) ('\uFEF5' + 2 * LAM_ALEFS.indexOf(s.charAt(n)) + (joinsPrev ? 1 : 0)));
				// keep any marks between lam and alef; the alef is part of the ligature
				out.append(s, i + 1, n);
				i = n;
				continue;
			}
			boolean joinsNext = forms == 4 && n >= 0 && (forms(s.charAt(n)) >= 2 || s.charAt(n) == TATWEEL);
			int form = 0;
			if (joinsPrev && forms >= 2)
				form = joinsNext ? 3 : 1;
			else if (joinsNext)
				form = 2;
			out.append((char) (BASE[c - FIRST] + form));
		}
		return out.toString();
	}

	private static int forms(char c) {
		return (c >= FIRST && c < FIRST + FORMS.length()) ? FORMS.charAt(c - FIRST) - '0' : 0;
	}

	/** Index of the nearest character in direction dir that is not a vowel mark, or -1. */
	private static int neighbour(String s, int i, int dir) {
		for (int j = i + dir; j >= 0 && j < s.length(); j += dir) {
			char c = s.charAt(j);
			if (!((c >= '\u064B' && c <= '\u065F') || c == '\u0670'))
				return j;
		}
		return -1;
	}
}
