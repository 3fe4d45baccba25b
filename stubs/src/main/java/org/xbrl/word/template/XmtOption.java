// Stand-in for org.xbrl.word.template.XmtOption, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/**
 * One option of a select list: value, display text and the value of its parent option. Plain stand-in: select
 * lists are not read from the template here, so an option has none of them set and matches no key.
 */
public class XmtOption {
	public String getValue() {
		return null;
	}

	public String getText() {
		return null;
	}

	public String getParentValue() {
		return null;
	}

	/** True when the key is this option's value or text; as neither is set here (and no option is "other"), false. */
	public boolean isMatch(String key, MatchResult result) {
		return false;
	}

	public String getTypeValue() {
		return null;
	}

	public String getTypeConcept() {
		return null;
	}

	public String getXConcept() {
		return null;
	}

	public String getYConcept() {
		return null;
	}

	public String getFormat() {
		return null;
	}

	/** True for the "other" option, whose value is typed in. */
	public boolean isOtherItem() {
		return false;
	}

	public boolean isDefault() {
		return false;
	}
}
