// Stand-in for system.util.Pair, a class of a library no registry serves; called members only.
package system.util;

public class Pair {
}
