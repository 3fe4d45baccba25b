// Stand-in for system.io.Console, a class of a library no registry serves; called members only.
package system.io;

public class Console {
}
