// Stand-in for the maker's org.xbrl.word.report.IBuilder (library not served by any registry):
// what a build listener and the context/unit builders see of an instance builder; implemented by the project's builders.
package org.xbrl.word.report;

import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlInstance;
import system.qizx.api.QName;

public interface IBuilder {

	XbrlInstance getXbrlInstance();

	Map<QName, List<Fact>> getAllFacts();

	String getCurrentPeriodDurationContextId();

	String getCurrentPeriodInstantContextId();
}
