// Stand-in for net.obsavex.xbrl.excel.template.mapping.MapItemType, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

public class MapItemType implements IMapInfo {
	private final WorkbookMapping ownerDocument;
	private String name;
	private String wordText;

	public MapItemType(WorkbookMapping ownerDocument) {
		this.ownerDocument = ownerDocument;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MapType getMapType() {
		return MapType.Item;
	}

	@Override
	public List<IMapInfo> getChildren() {
		return new ArrayList<IMapInfo>();
	}

	public String getWordText() {
		return wordText;
	}

	public void setWordText(String wordText) {
		this.wordText = wordText;
	}

	public WorkbookMapping getOwnerDocument() {
		return ownerDocument;
	}
}
