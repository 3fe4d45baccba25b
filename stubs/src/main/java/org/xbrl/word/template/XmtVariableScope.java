// Stand-in for org.xbrl.word.template.XmtVariableScope, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import net.obsavex.xbrl.core.XbrlInstance;

import org.xbrl.word.report.ReportSetting;

/** The values date calculations of one report may read: instance, settings, template and dates. */
public class XmtVariableScope {
	private final XmtDateCache dateCache;

	public XmtVariableScope(XbrlInstance instance, ReportSetting reportSetting, XmtTemplate template,
			XmtDateCache dateCache) {
		this.dateCache = dateCache;
	}

	public XmtDateCache getDateCache() {
		return this.dateCache;
	}
}
