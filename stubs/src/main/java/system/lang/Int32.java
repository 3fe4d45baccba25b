// Stand-in for system.lang.Int32, a class of a library no registry serves; called members only.
package system.lang;

public class Int32 {
}
