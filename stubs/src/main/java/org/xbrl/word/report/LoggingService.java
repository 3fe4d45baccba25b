// Stand-in for the maker's org.xbrl.word.report.LoggingService (library not served by any registry):
// static logging entry points of the report engine, written to an SLF4J logger.
package org.xbrl.word.report;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingService {
	private static final Logger logger = LoggerFactory.getLogger(LoggingService.class);

	private LoggingService() {
	}

	public static void Error(String message) {
		logger.error(message);
	}

	public static void Error(Exception ex) {
		logger.error(ex != null ? ex.getMessage() : null, ex);
	}

	public static void warn(String message) {
		logger.warn(message);
	}
}
