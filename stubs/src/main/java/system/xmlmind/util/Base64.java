// Stand-in for system.xmlmind.util.Base64, a class of a library no registry serves; called members only.
package system.xmlmind.util;

public class Base64 {
}
