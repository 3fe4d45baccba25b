/*
 * A calculation operand read from an XML element; its concept is built from the namespace and name
 * attributes, and its fallback operands are its open priority children.
 */
package net.obsavex.cloud.html.calc;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

/**
 * 计算项目。
 */
public class CalcElement extends CalcElementBase implements CalcAtom {
	private static final long serialVersionUID = 1L;
	private String _concept;

	public CalcElement(String prefix, String localName, String namespaceURI,
			XdmDocument owner) {
		super(prefix, localName, namespaceURI, owner);
	}

	@Override
	public String getConcept() {
		// Built once and cached, e.g. namespace "ifrs" and name "Revenue" give "ifrs:Revenue";
		// later attribute changes are not reflected.
		if (_concept == null)
			_concept = getAttributeValue("namespace") + ":"
					+ getAttributeValue("name");
		return _concept;
	}

	private ArrayList<CalcElementPriority> calcPriorities;

	/**
	 * Lazily collects the direct children that are open CalcElementPriority nodes, in document
	 * order; the list is cached, so children added afterwards are not seen.
	 */
	List<CalcElementPriority> getCalcPriorities() {
		if (calcPriorities == null) {
			calcPriorities = new ArrayList<CalcElementPriority>();
			XdmNode node = this.getFirstChild();
			for (; node != null; node = node.getNextSibling()) {
				if (node instanceof CalcElementPriority) {
					CalcElementPriority cp = (CalcElementPriority) node;
					if (cp.isOpen())
						calcPriorities.add(cp);
				}
			}
			calcPriorities.trimToSize();
		}
		return calcPriorities;
	}
}
