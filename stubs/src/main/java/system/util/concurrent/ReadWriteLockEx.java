// Stand-in for system.util.concurrent.ReadWriteLockEx, a class of a library no registry serves; called members only.
package system.util.concurrent;

public class ReadWriteLockEx {
}
