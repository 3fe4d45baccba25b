// Stand-in for net.obsavex.xbrl.excel.template.mapping.WorkbookMapping, a class of a library no registry serves; called members only.
// Plain: the mapping XML is kept as it was loaded and written back by save(); reading its sheet mappings is the
// library's engine, so there are none.
package net.obsavex.xbrl.excel.template.mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.xdm.XdmDocument;

public class WorkbookMapping {
	private XdmDocument document;
	private final List<SheetMapping> sheetMappings = new ArrayList<SheetMapping>();
	private boolean modified;

	/**
	 * Keeps the mapping document.
	 */
	public void load(XdmDocument document) {
		this.document = document;
	}

	/**
	 * Writes the loaded mapping XML (nothing when none was loaded).
	 */
	public void save(String path) throws IOException {
		if (document != null)
			document.save(path);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public List<SheetMapping> getSheetMappings() {
		return sheetMappings;
	}

	/**
	 * The sheet mapping of that sheet name, or null.
	 */
	public SheetMapping getSheetMapping(String sheetName) {
		for (SheetMapping m : sheetMappings) {
			if (m.getName() != null && m.getName().equals(sheetName))
				return m;
		}
		return null;
	}

	/**
	 * All mapping nodes by name.
	 */
	public Map<String, IMapInfo> getAllMapping() {
		Map<String, IMapInfo> map = new LinkedHashMap<String, IMapInfo>();
		for (SheetMapping m : sheetMappings)
			collect(m.getMapItems(), map);
		return map;
	}

	private static void collect(List<IMapInfo> items, Map<String, IMapInfo> map) {
		for (IMapInfo mi : items) {
			if (mi.getName() != null)
				map.put(mi.getName(), mi);
			collect(mi.getChildren(), map);
		}
	}
}
