// Stand-in for system.qizx.util.basic.PathUtil, a class of a library no registry serves; called members only.
package system.qizx.util.basic;

public class PathUtil {
}
