// Stand-in for org.xbrl.word.template.XmtOptions, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/** The select lists of a template. */
public class XmtOptions {
	private final List<XmtSelect> selects = new ArrayList<XmtSelect>();

	public List<XmtSelect> getSelects() {
		return this.selects;
	}

	/** The select added with that id; null when there is none. */
	public XmtSelect getSelectById(String id) {
		for (XmtSelect s : this.selects) {
			if (id != null && id.equals(s.getId()))
				return s;
		}
		return null;
	}
}
