// Stand-in for net.obsavex.xbrl.excel.template.XmtOptions, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

public class XmtOptions {
	private final List<XmtSelect> selects = new ArrayList<XmtSelect>();

	public List<XmtSelect> getSelects() {
		return selects;
	}

	public void addSelect(XmtSelect select) {
		selects.add(select);
	}

	/**
	 * Selects whose options depend on another select's value; none are kept here (empty).
	 */
	public List<XmtSelect> getCascadeSelects() {
		return new ArrayList<XmtSelect>();
	}
}
