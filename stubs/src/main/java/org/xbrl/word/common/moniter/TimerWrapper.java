// Stand-in for the maker's org.xbrl.word.common.moniter.TimerWrapper (library not served by any registry): the timer
// task that runs one MonitorAction; like any TimerTask it can be scheduled once.
package org.xbrl.word.common.moniter;

import java.util.TimerTask;

public class TimerWrapper extends TimerTask {
	private final MonitorAction action;

	public TimerWrapper(MonitorAction action) {
		this.action = action;
	}

	public MonitorAction getAction() {
		return action;
	}

	/** A failing run is printed; the action runs again at its next period. */
	@Override
	public void run() {
		try {
			action.run();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
