// Stand-in for org.xbrl.word.tagging.WdCell, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/** A table cell (w:tc). */
public class WdCell extends XdmElement {
	private static final long serialVersionUID = 1L;

	public WdCell(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public WdRow getRow() {
		return WordDocument.ancestor(this, WdRow.class);
	}

	public WdTable getTable() {
		return WordDocument.ancestor(this, WdTable.class);
	}

	/** The place of the cell's row among its table's rows; -1 outside a table. */
	public int getRowIndex() {
		WdRow row = getRow();
		return row != null ? row.getRowIndex() : -1;
	}

	/** The first grid column the cell covers; -1 outside a table. */
	public int getColumnIndex() {
		WdTable table = getTable();
		return table != null ? table.logicColumnIndex(this) : -1;
	}

	/** The number of grid columns the cell spans (w:gridSpan), at least 1. */
	public int getGridSpanCount() {
		String v = WordDocument.wVal(this, "tcPr", "gridSpan");
		try {
			return v != null ? Math.max(1, Integer.parseInt(v.trim())) : 1;
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** The number of rows the cell covers: its own and those below merged with it. */
	public int getRowSpan() {
		WdTable table = getTable();
		if (table == null)
			return 1;
		List<WdLogicRow> rows = table.getLogicRows();
		int r = getRowIndex(), c = getColumnIndex(), span = 1;
		for (int i = r + 1; r >= 0 && c >= 0 && i < rows.size(); i++) {
			WdLogicCell lc = rows.get(i).get(c);
			if (lc == null || lc.getPrimaryCell() != this)
				break;
			span++;
		}
		return span;
	}

	public void setGridSpanCount(int count) {
		XdmElement tcPr = WordDocument.ensureChild(this, "tcPr", true);
		XdmElement span = WordDocument.child(tcPr, "gridSpan");
		if (count <= 1) {
			if (span != null)
				tcPr.removeChild(span);
			return;
		}
		if (span == null)
			span = WordDocument.ensureChild(tcPr, "gridSpan", false);
		span.setAttribute(WordDocument.val, String.valueOf(count));
	}

	/** True when the cell continues a vertical merge from the cell above. */
	boolean isMergedWithAbove() {
		XdmElement tcPr = WordDocument.child(this, "tcPr");
		XdmElement vMerge = tcPr != null ? WordDocument.child(tcPr, "vMerge") : null;
		if (vMerge == null)
			return false;
		String v = vMerge.getAttributeValue(WordDocument.val);
		return v == null || "continue".equals(v);
	}

	/** The first content control inside the cell; null when there is none. */
	public WdContentControl getContentControl() {
		List<WdContentControl> list = WordDocument.descendants(this, WdContentControl.class);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The control for the cell: one around the cell inside the row, else the first one inside it. */
	public WdContentControl getTargetControl() {
		for (XdmElement e = getParent(); e != null && !(e instanceof WdRow); e = e.getParent()) {
			if (e instanceof WdContentControl)
				return (WdContentControl) e;
		}
		return getContentControl();
	}

	/** The content controls inside the cell. */
	public List<IWordControl> getCellControls() {
		return new ArrayList<IWordControl>(WordDocument.descendants(this, WdContentControl.class));
	}

	/**
	 * Puts the cell into a new content control with that tag (and alias, when given), at its place
	 * in the row; the control is given back.
	 */
	public WdContentControl wrapContentControl(String tag, String alias) {
		return WdContentControl.wrap(this, tag, alias);
	}

	/** The cell keeps no cache; nothing to clear. */
	public void clearCache() {
	}

	@Override
	public WordDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof WordDocument ? (WordDocument) doc : null;
	}
}
