// Stand-in for org.xbrl.word.template.MatchResult, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import net.obsavex.xbrl.core.TaxonomySet;

import org.xbrl.word.template.mapping.DocumentMapping;

/**
 * The result of matching a value to select options: the matched value and its x and y parts. Plain stand-in: as no
 * option matches here (see XmtOption.isMatch), none of them is ever set.
 */
public class MatchResult {
	public void setDTS(TaxonomySet dts) {
	}

	public void setMapping(DocumentMapping mapping) {
	}

	public String getValue() {
		return null;
	}

	public String getX() {
		return null;
	}

	public String getY() {
		return null;
	}
}
