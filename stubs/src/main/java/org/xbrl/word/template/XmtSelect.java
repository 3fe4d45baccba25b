// Stand-in for org.xbrl.word.template.XmtSelect, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/** A select list of the template: id, name and options. */
public class XmtSelect {
	private String id;
	private List<XmtOption> options = new ArrayList<XmtOption>();
	private boolean combined;
	private String optionSeparator = "\u3001";

	public XmtSelect() {
	}

	public String getId() {
		return this.id;
	}

	/** True when several options may be chosen together. */
	public boolean isCombined() {
		return this.combined;
	}

	/** The separator between chosen options (、 unless set). */
	public String getOptionSeparator() {
		return this.optionSeparator;
	}

	public List<XmtOption> getOptions() {
		return this.options;
	}

	/**
	 * The stored value for a shown text: the value of the option whose text or value equals it;
	 * the text itself when no option matches.
	 */
	public String getValue(String text) {
		XmtOption option = find(text);
		return option != null ? option.getValue() : text;
	}

	/** The text of the option with that value; the value itself when no option has it. */
	public String getText(String value) {
		for (XmtOption option : this.options) {
			if (value != null && value.equals(option.getValue()))
				return option.getText();
		}
		return value;
	}

	/** The option value matching the text or value given, trimmed; null when none matches. */
	public String normalizeValue(String value) {
		XmtOption option = find(value);
		return option != null ? option.getValue() : null;
	}

	private XmtOption find(String s) {
		if (s == null)
			return null;
		String t = s.trim();
		for (XmtOption option : this.options) {
			if (t.equals(option.getText()))
				return option;
		}
		for (XmtOption option : this.options) {
			if (t.equals(option.getValue()))
				return option;
		}
		return null;
	}
}
