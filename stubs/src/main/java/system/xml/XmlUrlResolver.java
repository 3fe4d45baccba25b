// Stand-in for system.xml.XmlUrlResolver, a class of a library no registry serves; called members only.
package system.xml;

public class XmlUrlResolver {
}
