// Stand-in for the maker's org.xbrl.word.report.UnitBuilder (library not served by any registry):
// finds or makes the units of facts; plain: makes no unit (null id).
package org.xbrl.word.report;

import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.core.XbrlInstance;
import system.qizx.api.QName;

public class UnitBuilder {
	public UnitBuilder(IBuilder builder, XbrlInstance instance, IReport report) {
	}

	public void setContextNaming(ContextNaming contextNaming) {
	}

	/** Plain stand-in: no unit is made for the measure (e.g. "iso4217:CNY"); null. */
	public String createStdUnit(String measure) {
		return null;
	}

	/** Plain stand-in: no unit is made for the measures; null. */
	public String createUnit(UnitMeasures measures) {
		return null;
	}

	/** Plain stand-in: no divide unit (numerator / denominator, e.g. CNY per share) is made; null. */
	public String createUnit(QName numerator, QName denominator) {
		return null;
	}

	/** Plain stand-in: no unit is made for the measure (e.g. xbrli:shares); null. */
	public String createStdUnit(QName measure) {
		return null;
	}
}
