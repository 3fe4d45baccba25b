// Stand-in for system.qizx.util.NamespaceContext, a class of a library no registry serves; called members only.
package system.qizx.util;

public class NamespaceContext {
}
