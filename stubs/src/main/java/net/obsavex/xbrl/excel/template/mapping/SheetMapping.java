// Stand-in for net.obsavex.xbrl.excel.template.mapping.SheetMapping, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

public class SheetMapping implements IMapInfo {
	private final String name;
	private String sheetId;
	private final List<IMapInfo> mapItems = new ArrayList<IMapInfo>();

	public SheetMapping(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MapType getMapType() {
		return MapType.Sheet;
	}

	public String getSheetId() {
		return sheetId;
	}

	public void setSheetId(String sheetId) {
		this.sheetId = sheetId;
	}

	/**
	 * The live list of the sheet's mapping nodes.
	 */
	public List<IMapInfo> getMapItems() {
		return mapItems;
	}

	@Override
	public List<IMapInfo> getChildren() {
		return mapItems;
	}
}
