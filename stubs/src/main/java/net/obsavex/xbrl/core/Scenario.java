// Stand-in for net.obsavex.xbrl.core.Scenario, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;

public class Scenario extends OpenContextComponent {
	private static final long serialVersionUID = 1L;

	public Scenario(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
