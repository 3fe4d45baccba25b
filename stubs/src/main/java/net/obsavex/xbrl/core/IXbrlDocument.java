// Stand-in for net.obsavex.xbrl.core.IXbrlDocument, an interface of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A document of a DTS or an instance: an XML document (XbrlDocument) or a schema (XbrlSchema).
 */
public interface IXbrlDocument {
	String getBaseURI();

	/**
	 * The URI the document was read from or is written to.
	 */
	String getDocUri();

	/**
	 * Whether the document was changed since it was read or written.
	 */
	boolean isModified();

	void setModified(boolean modified);

	void save(OutputStream out) throws IOException;

	/**
	 * Drops what can be rebuilt, to save memory.
	 */
	void shrink();
}
