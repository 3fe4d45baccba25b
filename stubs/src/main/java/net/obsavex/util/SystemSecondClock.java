// Stand-in for net.obsavex.util.SystemSecondClock, a class of a library no registry serves; called members
// only. The current time in milliseconds, to the second.
package net.obsavex.util;

public final class SystemSecondClock {

	private SystemSecondClock() {
	}

	/** Milliseconds since 1970, truncated to a whole second. */
	public static long now() {
		long t = System.currentTimeMillis();
		return t - t % 1000;
	}
}
