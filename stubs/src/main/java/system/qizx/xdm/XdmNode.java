// Stand-in for system.qizx.xdm.XdmNode, a class of a library no registry serves; called members only.
package system.qizx.xdm;

public class XdmNode {
}
