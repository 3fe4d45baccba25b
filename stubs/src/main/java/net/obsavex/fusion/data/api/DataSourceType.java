// Stand-in for net.obsavex.fusion.data.api.DataSourceType, a class of a library no registry serves; called members only.
// Where the rows of a tuple row set come from.
package net.obsavex.fusion.data.api;

public enum DataSourceType {
	REPORT
}
