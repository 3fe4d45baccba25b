// Stand-in for system.xmlmind.util.ArrayUtil, a class of a library no registry serves; called members only.
package system.xmlmind.util;

public class ArrayUtil {
}
