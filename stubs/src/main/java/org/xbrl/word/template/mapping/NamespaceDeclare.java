// Stand-in for org.xbrl.word.template.mapping.NamespaceDeclare, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A namespace declaration of a mapping: prefix and namespace. */
public class NamespaceDeclare {
	public String Prefix;
	public String NamespaceURI;

	/** True when no namespace is declared. */
	public boolean IsEmpty() {
		return this.NamespaceURI == null || this.NamespaceURI.isEmpty();
	}
}
