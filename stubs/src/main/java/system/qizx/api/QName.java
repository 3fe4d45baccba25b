// Stand-in for system.qizx.api.QName, a class of a library no registry serves; called members only.
package system.qizx.api;

public class QName {
}
