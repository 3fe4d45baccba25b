// Stand-in for system.lang.MutableInteger, a class of a library no registry serves; called members only.
package system.lang;

public class MutableInteger {
}
