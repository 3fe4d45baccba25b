// Stand-in for system.util.IdBuilder, a class of a library no registry serves; called members only.
// Unique 64-bit ids (time in milliseconds, worker id, sequence), like the project's IdWorker: 41 bits of
// time since 2010-11-04, 10 bits of worker id, 12 bits of sequence.
package system.util;

public class IdBuilder {

	private static final long EPOCH = 1288834974657L;
	private static final IdBuilder system = new IdBuilder();
	private static volatile long workId;

	private long lastTimestamp = -1L;
	private long sequence;

	/** The worker id (0..1023) that makes this process's ids differ from other servers' ids. */
	public static void setWorkId(long id) {
		workId = id & 0x3FF;
	}

	/** The next id of the process-wide builder. */
	public static long nextSystemId() {
		return system.nextId();
	}

	public synchronized long nextId() {
		long now = System.currentTimeMillis();
		if (now < lastTimestamp)
			now = lastTimestamp;
		if (now == lastTimestamp) {
			sequence = (sequence + 1) & 0xFFF;
			if (sequence == 0) {
				while (now <= lastTimestamp)
					now = System.currentTimeMillis();
			}
		} else {
			sequence = 0;
		}
		lastTimestamp = now;
		return ((now - EPOCH) << 22) | (workId << 12) | sequence;
	}
}
