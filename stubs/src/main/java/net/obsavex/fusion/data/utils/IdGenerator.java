// Stand-in for net.obsavex.fusion.data.utils.IdGenerator, a class of a library no registry serves; called members only.
// Ids unique within the process.
package net.obsavex.fusion.data.utils;

import java.util.concurrent.atomic.AtomicLong;

public final class IdGenerator {

	private static final AtomicLong next = new AtomicLong(System.currentTimeMillis());

	private IdGenerator() {
	}

	public static long getNextId() {
		return next.incrementAndGet();
	}
}
