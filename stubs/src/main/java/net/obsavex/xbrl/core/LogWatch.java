// Stand-in for net.obsavex.xbrl.core.LogWatch, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogWatch {
	private static final Logger logger = LoggerFactory.getLogger(LogWatch.class);

	public static void debug(String message) {
		logger.debug(message);
	}

	public static void error(String message) {
		logger.error(message);
	}
}
