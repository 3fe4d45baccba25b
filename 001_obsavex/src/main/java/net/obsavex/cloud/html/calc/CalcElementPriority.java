/*
 * Priority entry of a calculation element. It serves as a CalcAtom whose concept is
 * "namespace:name", built once from its attributes and cached.
 */
package net.obsavex.cloud.html.calc;

import system.qizx.xdm.XdmDocument;

public class CalcElementPriority extends CalcElementBase implements CalcAtom {

	private static final long serialVersionUID = 1L;
	private String _concept;

	public CalcElementPriority(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	public String getConcept() {
		if (_concept == null)
			_concept = getAttributeValue("namespace") + ":"
					+ getAttributeValue("name");
		return _concept;
	}
}
