/*
 * Makes unique long IDs by packing the milliseconds since a fixed epoch, a datacenter id, a worker
 * id and a per-millisecond sequence into one number. nextId reads the clock through the
 * overridable timeGen and waits in tilNextMillis when needed. It locks the instance because
 * lastTimestamp and sequence are shared between calls.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * snowflake算法 -- java实现
 * 
 */

public class IdWorker {
	protected static final Logger LOG = LoggerFactory
			.getLogger(IdWorker.class);
	private long workerId;
	private long datacenterId;
	private long sequence = 0L;
	private long epoch = 1288834974657L;
	private long workerIdBits = 5L;
	private long datacenterIdBits = 5L;
	/**
	 * With five bits this gives 31: the shift clears the low five bits, and the XOR with -1 sets
	 * exactly those bits.
	 */
	private long maxWorkerId = -1L ^ (-1L << workerIdBits);
	private long maxDatacenterId = -1L ^ (-1L << datacenterIdBits);
	private long sequenceBits = 12L;
	private long workerIdShift = sequenceBits;
	private long datacenterIdShift = sequenceBits + workerIdBits;
	/**
	 * From low to high bits: the sequence uses bits 0-11, the worker id starts at bit 12, the
	 * datacenter id at bit 17 and the timestamp at bit 22.
	 */
	private long timestampShift = sequenceBits + workerIdBits + datacenterIdBits;
	private long sequenceMask = -1L ^ (-1L << sequenceBits);
	private long lastTimestamp = -1L;
	private static final long CLOCK_BACKWARD_TOLERANCE = 1000L;

	public IdWorker(long workerId, long datacenterId) {
		if (workerId > maxWorkerId || workerId < 0L) {
			throw new IllegalArgumentException(String.format(
					"worker Id can't be greater than %d or less than 0",
					maxWorkerId));
		}

		if (datacenterId > maxDatacenterId || datacenterId < 0L) {
			throw new IllegalArgumentException(
					String.format(
							"datacenter Id can't be greater than %d or less than 0",
							maxDatacenterId));
		}

		this.workerId = workerId;
		this.datacenterId = datacenterId;
		LOG.info(String
				.format("worker starting. timestamp left shift %d, datacenter id bits %d, worker id bits %d, sequence bits %d, workerid %d",
						this.timestampShift,
								this.datacenterIdBits,
								this.workerIdBits,
								this.sequenceBits,
								workerId));
	}

	public long nextId() {
		synchronized (this) {
			long timestamp = timeGen();
			if (timestamp < this.lastTimestamp) {
				// If the clock jumps back by one second or more, the call fails with an exception;
				// a smaller jump is waited out by sleeping for the gap.
				if (this.lastTimestamp - timestamp >= CLOCK_BACKWARD_TOLERANCE) {
					LOG.error(String
							.format("clock is moving backwards.  Rejecting requests until %d.",
									this.lastTimestamp));
					throw new RuntimeException(String
							.format("Clock moved backwards.  Refusing to generate id for %d milliseconds",
									this.lastTimestamp
											- timestamp));
				}

				try {
					Thread.sleep(this.lastTimestamp - timestamp);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Returns a time at or after lastTimestamp, so a time equal to it continues the
				// sequence below instead of restarting it.
				timestamp = tilNextMillis(this.lastTimestamp - 1L);
			}

			if (this.lastTimestamp == timestamp) {
				this.sequence = (this.sequence + 1L & this.sequenceMask);
				// After 4095 the mask wraps the sequence to 0, which means this millisecond is
				// used up, so the ID moves to the next millisecond.
				if (this.sequence == 0L) {
					timestamp = tilNextMillis(this.lastTimestamp);
				}
			} else {
				this.sequence = 0L;
			}

			this.lastTimestamp = timestamp;
			// Example: worker 1, datacenter 1, sequence 0 and t ms after the epoch give t*4194304
			// + 131072 + 4096.
			return timestamp - this.epoch << (int) this.timestampShift
					| this.datacenterId << (int) this.datacenterIdShift
					| this.workerId << (int) this.workerIdShift
					| this.sequence;
		}
	}

	protected long tilNextMillis(long lastTimestamp) {
		long timestamp = timeGen();
		while (timestamp <= lastTimestamp) {
			timestamp = timeGen();
		}
		return timestamp;
	}

	protected long timeGen() {
		return System.currentTimeMillis();
	}

	public static void main(String[] args) {
		IdWorker worker = new IdWorker(1L, 1L);
		System.out.println(worker.nextId());
		System.out.println(4095L);
		Date date = new Date(1288834974657L);
		System.out.println(date);
	}
}
