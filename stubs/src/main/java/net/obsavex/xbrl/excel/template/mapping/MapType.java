// Stand-in for net.obsavex.xbrl.excel.template.mapping.MapType, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template.mapping;

public enum MapType {
	Item, Tuple, AxisTuple, Sheet
}
