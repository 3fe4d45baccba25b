// Stand-in for net.obsavex.xbrl.excel.template.mapping.IMapInfo, an interface of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

/**
 * A node of a workbook mapping.
 */
public interface IMapInfo {
	String getName();

	MapType getMapType();

	List<IMapInfo> getChildren();
}
