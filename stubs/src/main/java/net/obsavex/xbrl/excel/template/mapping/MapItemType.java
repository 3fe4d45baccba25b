// Stand-in for net.obsavex.xbrl.excel.template.mapping.MapItemType, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template.mapping;

public class MapItemType {
}
