// Stand-in for system.qizx.extensions.PrefixLocalName, a class of a library no registry serves; called
// members only. The two parts of a prefixed name (filled by XmlHelper.split).
package system.qizx.extensions;

public class PrefixLocalName {

	public String prefix;
	public String localName;
}
