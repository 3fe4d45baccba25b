// Stand-in for org.xbrl.word.tagging.WdTable, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A table (w:tbl): its rows (also those inside content controls around rows) and its logical grid,
 * where a cell spanning columns or merged with the cells below fills every grid place it covers.
 */
public class WdTable extends TopVisualElement {
	private static final long serialVersionUID = 1L;

	private List<WdLogicRow> logicRows;

	public WdTable(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** The rows of this table (not of tables inside it), in order. */
	public List<WdRow> getRows() {
		List<WdRow> rows = new ArrayList<WdRow>();
		collectRows(this, rows);
		return rows;
	}

	private static void collectRows(XdmElement e, List<WdRow> rows) {
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof WdRow)
				rows.add((WdRow) n);
			else if (n instanceof XdmElement && !(n instanceof WdTable))
				collectRows((XdmElement) n, rows);
		}
	}

	public WdRow getRow(int index) {
		List<WdRow> rows = getRows();
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	/** The physical cell at that row and cell position; null when there is none. */
	public WdCell getCell(int rowIndex, int cellIndex) {
		WdRow row = getRow(rowIndex);
		if (row == null)
			return null;
		List<WdCell> cells = row.getCells();
		return cellIndex >= 0 && cellIndex < cells.size() ? cells.get(cellIndex) : null;
	}

	/** Builds the logical grid again from the rows. */
	public void NormalizeMatrix() {
		List<WdLogicRow> list = new ArrayList<WdLogicRow>();
		int ri = 0;
		for (WdRow row : getRows()) {
			WdLogicRow lr = new WdLogicRow(this, row, ri);
			WdLogicRow above = ri > 0 ? list.get(ri - 1) : null;
			int col = row.getGridBefore();
			for (WdCell cell : row.getCells()) {
				int span = Math.max(1, cell.getGridSpanCount());
				WdCell primary = cell;
				if (cell.isMergedWithAbove() && above != null && col < above.getCells().size())
					primary = above.getCells().get(col).getPrimaryCell();
				for (int k = 0; k < span; k++)
					lr.getCells().add(new WdLogicCell(lr, col + k, cell, primary));
				col += span;
			}
			list.add(lr);
			ri++;
		}
		this.logicRows = list;
	}

	public void normalizeMatrix() {
		NormalizeMatrix();
	}

	/** Drops the logical grid; it is built again when next asked for. */
	public void reset() {
		this.logicRows = null;
	}

	public List<WdLogicRow> getLogicRows() {
		if (this.logicRows == null)
			NormalizeMatrix();
		return this.logicRows;
	}

	public WdLogicTable getLogicTable() {
		return new WdLogicTable(this);
	}

	/** The logical cell at that place; null outside the grid. */
	public WdLogicCell getLogicCell(int rowIndex, int columnIndex) {
		List<WdLogicRow> rows = getLogicRows();
		if (rowIndex < 0 || rowIndex >= rows.size())
			return null;
		return rows.get(rowIndex).getCell(columnIndex);
	}

	/** The number of grid columns: of the table grid, or of the widest logical row. */
	public int getColumnCount() {
		int count = 0;
		XdmElement grid = WordDocument.child(this, "tblGrid");
		if (grid != null) {
			for (XdmElement c : grid.elements()) {
				if ("gridCol".equals(c.getLocalName()))
					count++;
			}
		}
		for (WdLogicRow row : getLogicRows())
			count = Math.max(count, row.getCells().size());
		return count;
	}

	/** The first content control with that tag in the table; null when there is none. */
	public WdContentControl getContentControlFromName(String tag) {
		for (WdContentControl cc : WordDocument.descendants(this, WdContentControl.class)) {
			if (tag != null && tag.equals(cc.getTag()))
				return cc;
		}
		return null;
	}

	public WdColumn getColumn(int index) {
		return new WdColumn(this, index);
	}

	/** The first grid column of the cell; -1 when it is not in this table. */
	public int logicColumnIndex(WdCell cell) {
		for (WdLogicRow row : getLogicRows()) {
			for (WdLogicCell lc : row.getCells()) {
				if (lc.getCell() == cell)
					return lc.getColumnIndex();
			}
		}
		return -1;
	}
}
