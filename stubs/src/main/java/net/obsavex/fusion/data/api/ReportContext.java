// Stand-in for net.obsavex.fusion.data.api.ReportContext, a class of a library no registry serves; called members only.
// The report a data pass fills.
package net.obsavex.fusion.data.api;

public interface ReportContext {

	/** The index system whose indexes the pass reads. */
	void setIndexSystemCode(String systemCode);
}
