// Stand-in for org.xbrl.word.template.XmtOption, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** One option of a select list: value, display text and the value of its parent option. */
public class XmtOption {
	private String value;
	private String text;
	private String parentValue;
	private String typeValue;
	private String typeConcept;
	private String xConcept;
	private String yConcept;
	private String format;
	private boolean otherItem;
	private boolean defaultOption;

	public XmtOption() {
	}

	public String getValue() {
		return this.value;
	}

	public String getText() {
		return this.text;
	}

	public String getParentValue() {
		return this.parentValue;
	}

	/**
	 * True when the key is this option's value or text (trimmed), or any key for the "other"
	 * option; the result then holds the option's value (the key itself for the "other" option).
	 */
	public boolean isMatch(String key, MatchResult result) {
		String k = key != null ? key.trim() : "";
		boolean match = this.otherItem || k.equals(this.value) || k.equals(this.text);
		if (match && result != null)
			result.setValue(this.otherItem ? k : this.value);
		return match;
	}

	public String getTypeValue() {
		return this.typeValue;
	}

	public String getTypeConcept() {
		return this.typeConcept;
	}

	public String getXConcept() {
		return this.xConcept;
	}

	public String getYConcept() {
		return this.yConcept;
	}

	public String getFormat() {
		return this.format;
	}

	/** True for the "other" option, whose value is typed in. */
	public boolean isOtherItem() {
		return this.otherItem;
	}

	public boolean isDefault() {
		return this.defaultOption;
	}
}
