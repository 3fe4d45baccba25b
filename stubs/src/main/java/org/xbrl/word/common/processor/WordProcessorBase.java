// Stand-in for the maker's org.xbrl.word.common.processor.WordProcessorBase (library not served by any registry): the
// common part of protocol processors (server context, year helpers, console mode).
package org.xbrl.word.common.processor;

import java.util.Calendar;

import org.xbrl.word.common.ServerContext;

public abstract class WordProcessorBase {
	private ServerContext serverContext;

	public ServerContext getServerContext() {
		return serverContext;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	/** The current year, e.g. "2024". */
	public String getCurrentYear() {
		return getYear(0);
	}

	/** The current year plus offset, e.g. getYear(-1) is last year. */
	public String getYear(int offset) {
		return Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + offset);
	}

	/** Whether the server runs as a console transfer program (setting console.mode, default false). */
	public boolean isConsoleMode() {
		return serverContext != null && serverContext.getRunningParams() != null
				&& serverContext.getRunningParams().getBoolean("console.mode", false);
	}
}
