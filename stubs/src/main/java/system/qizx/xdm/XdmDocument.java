// Stand-in for system.qizx.xdm.XdmDocument, a class of a library no registry serves; called members only.
package system.qizx.xdm;

public class XdmDocument {
}
