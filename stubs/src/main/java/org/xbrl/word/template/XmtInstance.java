// Stand-in for org.xbrl.word.template.XmtInstance, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/** The instance part of a template: its DTS list and contexts. */
public class XmtInstance {
	private final List<XmtDts> allDts = new ArrayList<XmtDts>();
	private final XmtContexts contexts = new XmtContexts();

	public List<XmtDts> getAllDts() {
		return this.allDts;
	}

	/**
	 * The DTS marked active, else the first one; when there is none (a template file is not read into DTS
	 * entries here), an empty DTS that is not added to the list, so callers read no schema instead of failing.
	 */
	public XmtDts getActiveDts() {
		for (XmtDts dts : this.allDts) {
			if (dts.active)
				return dts;
		}
		return this.allDts.isEmpty() ? new XmtDts(this) : this.allDts.get(0);
	}

	public XmtContexts getContexts() {
		return this.contexts;
	}
}
