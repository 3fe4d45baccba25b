// Stand-in for net.obsavex.util.SystemSecondClock, a class of a library no registry serves; called members only.
package net.obsavex.util;

public class SystemSecondClock {
}
