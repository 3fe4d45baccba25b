// Stand-in for system.qizx.xdm.XQName, a class of a library no registry serves; called members only.
// A qualified name that also keeps the prefix it was written with.
package system.qizx.xdm;

public class XQName extends IQName {

	private static final long serialVersionUID = 1L;

	private final String prefix;

	public XQName(String prefix, String localPart, String namespaceURI) {
		super(namespaceURI, localPart);
		this.prefix = prefix == null ? "" : prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	/** The same name without the prefix (the shared instance). */
	public IQName getIQName() {
		return IQName.get(getNamespaceURI(), getLocalPart());
	}
}
