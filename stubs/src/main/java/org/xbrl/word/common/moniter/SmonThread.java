// Stand-in for the maker's org.xbrl.word.common.moniter.SmonThread (library not served by any registry): the monitor
// thread, a daemon timer that runs each scheduled action at its period.
package org.xbrl.word.common.moniter;

import java.util.Timer;

public class SmonThread {
	private final Timer timer;

	public SmonThread() {
		this("System Monitor");
	}

	public SmonThread(String name) {
		this.timer = new Timer(name, true);
	}

	/** Runs the action every getPeriod() ms (60 s when the period is not positive), first after one period. */
	public void schedule(TimerWrapper tw) {
		long period = tw.getAction().getPeriod();
		if (period <= 0)
			period = 60 * 1000;
		timer.schedule(tw, period, period);
	}

	/** Drops every scheduled action. */
	public void cancel() {
		timer.cancel();
	}

	/** Ends the monitor thread; scheduled actions do not run again. */
	public void stop() {
		timer.cancel();
		timer.purge();
	}
}
