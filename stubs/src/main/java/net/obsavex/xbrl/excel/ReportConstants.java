// Stand-in for net.obsavex.xbrl.excel.ReportConstants, a class of a library no registry serves; called members only.
// Names of the attributes the report engine marks facts with (tag and id in the "http://www.obsavex.net" namespace).
package net.obsavex.xbrl.excel;

import system.qizx.xdm.IQName;

public final class ReportConstants {
	public static final IQName ObsavexTag = IQName.get("http://www.obsavex.net", "tag");

	public static final IQName ObsavexId = IQName.get("http://www.obsavex.net", "id");

	private ReportConstants() {
	}
}
