// Stand-in for org.xbrl.word.template.XmtSelect, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/**
 * A select list of the template: id, name and options. Plain stand-in: select lists are not read from the template
 * here, so no id is set and no option has a value or text to match.
 */
public class XmtSelect {
	private List<XmtOption> options = new ArrayList<XmtOption>();

	public String getId() {
		return null;
	}

	/** True when several options may be chosen together. */
	public boolean isCombined() {
		return false;
	}

	/** The separator between chosen options. */
	public String getOptionSeparator() {
		return "\u3001";
	}

	public List<XmtOption> getOptions() {
		return this.options;
	}

	/** The stored value for a shown text: as no option has a text or value here, the text itself. */
	public String getValue(String text) {
		return text;
	}

	/** The text of the option with that value: as no option has a value here, the value itself. */
	public String getText(String value) {
		return value;
	}

	/** The option value matching the text or value given; as no option has one here, null. */
	public String normalizeValue(String value) {
		return null;
	}
}
