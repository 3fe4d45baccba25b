// Stand-in for org.xbrl.word.tagging.CosineSimilarAlgorithm, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.HashMap;
import java.util.Map;

/** Cosine similarity of two texts over their character counts (whitespace ignored). */
public class CosineSimilarAlgorithm {
	/** The similarity from 0 (nothing shared) to 1 (same characters, same proportions). */
	public static double getSimilarity(String a, String b) {
		if (a == null || b == null)
			return 0;
		Map<Character, int[]> counts = new HashMap<Character, int[]>();
		count(a, counts, 0);
		count(b, counts, 1);
		double dot = 0, na = 0, nb = 0;
		for (int[] c : counts.values()) {
			dot += (double) c[0] * c[1];
			na += (double) c[0] * c[0];
			nb += (double) c[1] * c[1];
		}
		if (na == 0 || nb == 0)
			return 0;
		return dot / (Math.sqrt(na) * Math.sqrt(nb));
	}

	/** True when the similarity reaches the threshold. */
	public static boolean isSimilarity(String a, String b, double threshold) {
		return getSimilarity(a, b) >= threshold;
	}

	private static void count(String s, Map<Character, int[]> counts, int slot) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (Character.isWhitespace(ch) || ch == '\u3000')
				continue;
			int[] c = counts.get(ch);
			if (c == null) {
				c = new int[2];
				counts.put(ch, c);
			}
			c[slot]++;
		}
	}
}
