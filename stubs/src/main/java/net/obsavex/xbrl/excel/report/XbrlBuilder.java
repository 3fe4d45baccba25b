// Stand-in for net.obsavex.xbrl.excel.report.XbrlBuilder, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.report;

public class XbrlBuilder {
	private final ExtendBuilder extendBuilder = new ExtendBuilder();

	public ExtendBuilder getExtendBuilder() {
		return extendBuilder;
	}
}
