// Stand-in for system.qizx.extensions.XmlHelper, a class of a library no registry serves; called members only.
package system.qizx.extensions;

public class XmlHelper {
}
