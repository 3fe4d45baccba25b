package net.obsavex.cloud.html.diff;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Differences between two texts, character by character (long texts line by line first), and
 * their display as HTML: deleted text in &lt;del&gt;, inserted text in &lt;ins&gt;.
 */
public class TextDiff {

	public enum Operation {
		DELETE, INSERT, EQUAL
	}

	/** One piece of the difference: text only in the old text, only in the new one, or in both. */
	public static class Diff {
		public Operation operation;
		public String text;

		public Diff(Operation operation, String text) {
			this.operation = operation;
			this.text = text;
		}
	}

	/**
	 * Largest table (tokens of one side times tokens of the other) compared token by token; a
	 * larger change is compared by lines, or else shown as deleted and inserted as a whole.
	 */
	static final long MAX_CELLS = 4000000L;

	/**
	 * The differences between text1 and text2, in order; adjacent pieces of the same kind are
	 * joined and empty pieces left out (two empty texts give an empty list).
	 */
	public LinkedList<Diff> diff_main(String text1, String text2) {
		// Null is compared as the empty text.
		if (text1 == null)
			text1 = "";
		if (text2 == null)
			text2 = "";
		LinkedList<Diff> diffs = new LinkedList<Diff>();
		int prefix = 0;
		int max = Math.min(text1.length(), text2.length());
		while (prefix < max && text1.charAt(prefix) == text2.charAt(prefix))
			prefix++;
		int suffix = 0;
		// Bounded by max - prefix so the two ends never overlap. For example, "aa" and "a" give
		// prefix 1, suffix 0 and middle "a" against "".
		while (suffix < max - prefix
				&& text1.charAt(text1.length() - 1 - suffix) == text2.charAt(text2.length() - 1 - suffix))
			suffix++;
		add(diffs, Operation.EQUAL, text1.substring(0, prefix));
		String middle1 = text1.substring(prefix, text1.length() - suffix);
		String middle2 = text2.substring(prefix, text2.length() - suffix);
		// The product is a long against overflow. For example, 3000 by 2000 characters is
		// 6,000,000 cells, over MAX_CELLS, so the texts are compared by lines.
		if ((long) middle1.length() * middle2.length() <= MAX_CELLS)
			diffChars(middle1, middle2, diffs);
		else
			diffLines(middle1, middle2, diffs);
		add(diffs, Operation.EQUAL, text1.substring(text1.length() - suffix));
		return diffs;
	}

	/**
	 * The differences as HTML: the text escaped (&amp;, &lt;, &gt;; a line break as &lt;br&gt;),
	 * inserted pieces in &lt;ins&gt;, deleted pieces in &lt;del&gt;, common pieces in &lt;span&gt;.
	 */
	public String diff_prettyHtml(List<Diff> diffs) {
		StringBuilder html = new StringBuilder();
		for (Diff diff : diffs) {
			String text = diff.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\n", "<br>");
			switch (diff.operation) {
			case INSERT:
				html.append("<ins>").append(text).append("</ins>");
				break;
			case DELETE:
				html.append("<del>").append(text).append("</del>");
				break;
			default:
				html.append("<span>").append(text).append("</span>");
				break;
			}
		}
		return html.toString();
	}

	private static void diffChars(String text1, String text2, LinkedList<Diff> diffs) {
		// Boxed so compare can take them as Object[] and match them with equals.
		Character[] a = new Character[text1.length()];
		for (int i = 0; i < a.length; i++)
			a[i] = text1.charAt(i);
		Character[] b = new Character[text2.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = text2.charAt(i);
		StringBuilder run = new StringBuilder();
		Operation runOp = null;
		int i = 0, j = 0;
		for (Operation op : compare(a, b)) {
			// A change of operation ends the run. add joins the run to the previous piece when
			// that piece has the same operation.
			if (op != runOp && runOp != null) {
				add(diffs, runOp, run.toString());
				run.setLength(0);
			}
			runOp = op;
			if (op == Operation.INSERT)
				run.append(b[j++]);
			else {
				// EQUAL takes the character from text1 and moves past the same character in text2.
				run.append(a[i++]);
				if (op == Operation.EQUAL)
					j++;
			}
		}
		if (runOp != null)
			add(diffs, runOp, run.toString());
	}

	/**
	 * Compares whole lines; each run of changed lines between two common lines is then compared
	 * by characters when small enough.
	 */
	private static void diffLines(String text1, String text2, LinkedList<Diff> diffs) {
		String[] a = splitLines(text1);
		String[] b = splitLines(text2);
		// Too many lines for one table, so the whole middle becomes one deletion and one
		// insertion.
		if ((long) a.length * b.length > MAX_CELLS) {
			add(diffs, Operation.DELETE, text1);
			add(diffs, Operation.INSERT, text2);
			return;
		}
		StringBuilder deleted = new StringBuilder();
		StringBuilder inserted = new StringBuilder();
		int i = 0, j = 0;
		for (Operation op : compare(a, b)) {
			if (op == Operation.DELETE) {
				deleted.append(a[i++]);
			} else if (op == Operation.INSERT) {
				inserted.append(b[j++]);
			} else {
				// Each common line ends a change, which is compared by characters before the line
				// is added.
				flushChange(deleted, inserted, diffs);
				add(diffs, Operation.EQUAL, a[i++]);
				j++;
			}
		}
		flushChange(deleted, inserted, diffs);
	}

	private static void flushChange(StringBuilder deleted, StringBuilder inserted, LinkedList<Diff> diffs) {
		// Also taken when one side is empty (product 0), giving a pure deletion or insertion; two
		// empty sides add nothing.
		if ((long) deleted.length() * inserted.length() <= MAX_CELLS) {
			diffChars(deleted.toString(), inserted.toString(), diffs);
		} else {
			add(diffs, Operation.DELETE, deleted.toString());
			add(diffs, Operation.INSERT, inserted.toString());
		}
		deleted.setLength(0);
		inserted.setLength(0);
	}

	/** The lines of the text, each with its line break. */
	private static String[] splitLines(String text) {
		List<String> lines = new ArrayList<String>();
		int start = 0;
		// Splits on '\n' only, so a '\r' stays at the end of its line. A last line without a break
		// is kept, and empty text gives no lines.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines.add(text.substring(start, i + 1));
				start = i + 1;
			}
		}
		if (start < text.length())
			lines.add(text.substring(start));
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * A longest common subsequence of the two token sequences, as the steps that turn a into b:
	 * EQUAL takes one token of each, DELETE one of a, INSERT one of b. Within a change the
	 * deletions come before the insertions.
	 */
	static List<Operation> compare(Object[] a, Object[] b) {
		int n = a.length, m = b.length;
		// common[i][j]: length of the longest common subsequence of a[i..] and b[j..]
		int[][] common = new int[n + 1][m + 1];
		// The table holds (n+1)(m+1) ints, about 16 MB at MAX_CELLS. Row n and column m stay 0 as
		// the base for empty suffixes.
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				if (a[i].equals(b[j]))
					common[i][j] = common[i + 1][j + 1] + 1;
				else
					common[i][j] = Math.max(common[i + 1][j], common[i][j + 1]);
			}
		}
		List<Operation> ops = new ArrayList<Operation>(n + m);
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && a[i].equals(b[j])) {
				ops.add(Operation.EQUAL);
				i++;
				j++;
			} else if (j == m || (i < n && common[i + 1][j] >= common[i][j + 1])) {
				ops.add(Operation.DELETE);
				i++;
			} else {
				ops.add(Operation.INSERT);
				j++;
			}
		}
		return ops;
	}

	private static void add(LinkedList<Diff> diffs, Operation op, String text) {
		// Empty pieces are dropped, which also keeps the result for two empty texts an empty list.
		if (text.length() == 0)
			return;
		Diff last = diffs.peekLast();
		if (last != null && last.operation == op)
			last.text += text;
		else
			diffs.add(new Diff(op, text));
	}
}
