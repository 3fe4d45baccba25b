/*
 * Holds one table cell's grid position, its Word cell, its text and optional mapping info.
 * Equality and hashing use only row and column, so two positions at the same coordinates are the
 * same map key whatever their cell or text.
 */
package net.obsavex.cloud.word.tagging;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.template.mapping.IMapInfo;

/**
 * 单元格定位
 */
class CellPosition {
	int row;
	int column;
	WdCell cell;
	String text;

	private IMapInfo mapInfo;

	IMapInfo getMapInfo() {
		return mapInfo;
	}

	void setMapInfo(IMapInfo mapInfo) {
		this.mapInfo = mapInfo;
	}

	public CellPosition() {
		super();
	}

	/**
	 * Falls back to "row:column", for example "3:2", when text is null or empty.
	 */
	@Override
	public String toString() {
		if (!StringUtils.isEmpty(text)) {
			return text;
		} else {
			return row + ":" + column;
		}
	}

	@Override
	public int hashCode() {
		return row * 31 + column;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || hashCode() != obj.hashCode())
			return false;
		if (obj instanceof CellPosition) {
			CellPosition a = (CellPosition) obj;
			if (this.row == a.row && this.column == a.column) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
