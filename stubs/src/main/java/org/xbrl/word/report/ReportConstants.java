// Stand-in for the maker's org.xbrl.word.report.ReportConstants (library not served by any registry):
// names of the attributes the report engine marks facts with (tag and id in the "http://www.obsavex.net" namespace).
package org.xbrl.word.report;

import system.qizx.xdm.IQName;

public final class ReportConstants {
	public static final String ObsavexNamespace = "http://www.obsavex.net";

	public static final IQName ObsavexTag = IQName.get(ObsavexNamespace, "tag");

	public static final IQName ObsavexId = IQName.get(ObsavexNamespace, "id");

	public static final IQName tag = ObsavexTag;

	public static final IQName id = ObsavexId;

	private ReportConstants() {
	}
}
