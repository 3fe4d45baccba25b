// Stand-in for net.obsavex.xbrl.excel.template.mapping.IMapInfo, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template.mapping;

public class IMapInfo {
}
