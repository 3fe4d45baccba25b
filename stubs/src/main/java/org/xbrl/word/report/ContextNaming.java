// Stand-in for the maker's org.xbrl.word.report.ContextNaming (library not served by any registry):
// the scheme context and unit ids are named by; parsed from a template's "context_id_naming" value.
package org.xbrl.word.report;

public enum ContextNaming {
	Default, GMJJ;

	/** The naming whose name equals the text (case ignored, trimmed); Default for anything else. */
	public static ContextNaming parse(String text) {
		if (text != null) {
			for (ContextNaming naming : values()) {
				if (naming.name().equalsIgnoreCase(text.trim())) {
					return naming;
				}
			}
		}
		return Default;
	}
}
