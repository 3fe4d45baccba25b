// Stand-in for system.qizx.api.QName, a class of a library no registry serves; called members only.
// A qualified name: namespace URI and local part; equal when both are equal (the prefix does not count).
package system.qizx.api;

import java.io.Serializable;

public class QName implements Serializable, Comparable<QName> {

	private static final long serialVersionUID = 1L;

	public static final QName Empty = new QName("", "");
	public static final QName[] EmptyArray = new QName[0];

	private final String namespaceURI;
	private final String localPart;

	protected QName(String namespaceURI, String localPart) {
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
		this.localPart = localPart == null ? "" : localPart;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalPart() {
		return localPart;
	}

	/** True for the empty name (no namespace, no local part). */
	public boolean isEmpty() {
		return localPart.length() == 0 && namespaceURI.length() == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof QName))
			return false;
		QName other = (QName) obj;
		return localPart.equals(other.localPart) && namespaceURI.equals(other.namespaceURI);
	}

	@Override
	public int hashCode() {
		return namespaceURI.hashCode() * 31 + localPart.hashCode();
	}

	@Override
	public int compareTo(QName o) {
		int c = namespaceURI.compareTo(o.namespaceURI);
		return c != 0 ? c : localPart.compareTo(o.localPart);
	}

	/** Clark notation, {uri}local, or the bare local part when there is no namespace. */
	@Override
	public String toString() {
		return namespaceURI.length() == 0 ? localPart : "{" + namespaceURI + "}" + localPart;
	}
}
