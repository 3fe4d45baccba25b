// Stand-in for net.obsavex.fusion.data.api.IHistoryReport, a class of a library no registry serves; called members only.
// The earlier report a data pass reads prior-period values from.
package net.obsavex.fusion.data.api;

public interface IHistoryReport {

	boolean isValid();
}
