// Stand-in for org.xbrl.word.tagging.WdRow, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Fact;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** A table row (w:tr). */
public class WdRow extends XdmElement {
	private static final long serialVersionUID = 1L;

	private final List<Fact> tupleInfos = new ArrayList<Fact>();

	public WdRow(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** The cells of the row (also those inside content controls around cells), in order. */
	public List<WdCell> getCells() {
		List<WdCell> cells = new ArrayList<WdCell>();
		collectCells(this, cells);
		return cells;
	}

	private static void collectCells(XdmElement e, List<WdCell> cells) {
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof WdCell)
				cells.add((WdCell) n);
			else if (n instanceof XdmElement && !(n instanceof WdTable))
				collectCells((XdmElement) n, cells);
		}
	}

	/** The table the row is in; null when it is in none. */
	public WdTable getTable() {
		return WordDocument.ancestor(this, WdTable.class);
	}

	/** The place of the row among its table's rows; -1 outside a table. */
	public int getRowIndex() {
		WdTable table = getTable();
		return table != null ? table.getRows().indexOf(this) : -1;
	}

	/** The grid columns left empty before the first cell. */
	int getGridBefore() {
		String v = WordDocument.wVal(this, "trPr", "gridBefore");
		try {
			return v != null ? Integer.parseInt(v.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The content control around the row (its content holds the row); null when there is none. */
	public WdContentControl getMoveTargetControl() {
		XdmNode parent = getParentNode();
		if (parent != null && "sdtContent".equals(parent.getLocalName())
				&& parent.getParentNode() instanceof WdContentControl)
			return (WdContentControl) parent.getParentNode();
		return null;
	}

	/** What moves with the row: the content control around it, else the row. */
	public XdmElement getMoveTarget() {
		WdContentControl cc = getMoveTargetControl();
		return cc != null ? cc : this;
	}

	/**
	 * Puts the row into a new content control with that tag (and alias, when given), at its place in
	 * the table; the control is given back.
	 */
	public WdContentControl wrapContentControl(String tag, String alias) {
		return WdContentControl.wrap(this, tag, alias);
	}

	/** The tuple fact put on the row with that name; null when there is none. */
	public Fact getTuple(QName name) {
		for (Fact f : this.tupleInfos) {
			if (name != null && name.equals(f.getNodeName()))
				return f;
		}
		return null;
	}

	public void addTupleInfo(Fact fact) {
		this.tupleInfos.add(fact);
	}

	@Override
	public WordDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof WordDocument ? (WordDocument) doc : null;
	}
}
