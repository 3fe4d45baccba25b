// Stand-in for system.qizx.extensions.PrefixLocalName, a class of a library no registry serves; called members only.
package system.qizx.extensions;

public class PrefixLocalName {
}
