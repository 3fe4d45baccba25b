// Stand-in for the maker's org.xbrl.word.report.BuildOptions (library not served by any registry):
// options of a Word or spreadsheet build; plain: what callers set is not kept (nothing reads it back).
package org.xbrl.word.report;

public class BuildOptions {
	/** The option names callers set by name. */
	private static final String[] OPTIONS = { "word_keep_content_control", "word_output_empty_placeholder",
			"word_output_percent_sign" };

	public static String[] getOptions() {
		return OPTIONS.clone();
	}

	/** Sets a named option: text, flag or object (e.g. a table name list or a progress callback). */
	public void setOption(String name, Object value) {
	}
}
