// Stand-in for system.xml.XmlBoolean, a class of a library no registry serves; called members only.
// xs:boolean reading: "true" and "1" (case and surrounding space ignored) are true, anything else false.
package system.xml;

public final class XmlBoolean {

	private XmlBoolean() {
	}

	public static boolean valueOf(String s) {
		if (s == null)
			return false;
		String t = s.trim();
		return t.equalsIgnoreCase("true") || t.equals("1");
	}

	/** A Boolean as it is; other values by their text; null is false. */
	public static boolean valueOf(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value;
		return value != null && valueOf(value.toString());
	}
}
