// Stand-in for net.obsavex.xbrl.core.Segment, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;

public class Segment extends OpenContextComponent {
	private static final long serialVersionUID = 1L;

	public Segment(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
