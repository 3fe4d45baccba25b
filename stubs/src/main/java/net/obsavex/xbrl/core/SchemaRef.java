// Stand-in for net.obsavex.xbrl.core.SchemaRef, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SchemaRef extends XdmElement {
	private static final long serialVersionUID = 1L;

	public SchemaRef(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The xlink:href.
	 */
	public String getHref() {
		return getAttributeValue(XbrlDocument.XLINK, "href");
	}

	/**
	 * The href resolved against the document's base URI.
	 */
	public String getAbosoluteHref() {
		String href = getHref();
		String base = getOwnerDocument() != null ? getOwnerDocument().getBaseURI() : null;
		if (href == null || base == null)
			return href;
		try {
			return java.net.URI.create(base.replace('\\', '/').replace(" ", "%20")).resolve(href.replace(" ", "%20")).toString().replace("%20", " ");
		} catch (IllegalArgumentException e) {
			return href;
		}
	}
}
