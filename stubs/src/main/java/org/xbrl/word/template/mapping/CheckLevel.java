// Stand-in for org.xbrl.word.template.mapping.CheckLevel, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Level of a check: ignored, warning or error. */
public enum CheckLevel {
	Ignore, Warning, Error;

	/**
	 * The level whose name equals the trimmed text, ignoring case; null when none does.
	 */
	public static CheckLevel tryParse(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		for (CheckLevel level : values()) {
			if (level.name().equalsIgnoreCase(s))
				return level;
		}
		return null;
	}
}
