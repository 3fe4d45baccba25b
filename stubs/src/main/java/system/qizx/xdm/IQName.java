// Stand-in for system.qizx.xdm.IQName, a class of a library no registry serves; called members only.
// Interned qualified names: get returns one shared instance per (namespace, local part).
package system.qizx.xdm;

import java.util.concurrent.ConcurrentHashMap;

import system.qizx.api.QName;

public class IQName extends QName {

	private static final long serialVersionUID = 1L;

	private static final ConcurrentHashMap<QName, IQName> names = new ConcurrentHashMap<QName, IQName>();

	protected IQName(String namespaceURI, String localPart) {
		super(namespaceURI, localPart);
	}

	public static IQName get(String namespaceURI, String localPart) {
		IQName key = new IQName(namespaceURI, localPart);
		IQName old = names.putIfAbsent(key, key);
		return old != null ? old : key;
	}

	public static IQName get(String localPart) {
		return get("", localPart);
	}

	/** Note the order: local part first, then namespace. */
	public static IQName create(String localPart, String namespaceURI) {
		return get(namespaceURI, localPart);
	}

	/** As create: local part first, then namespace. */
	public static IQName getQName(String localPart, String namespaceURI) {
		return get(namespaceURI, localPart);
	}
}
