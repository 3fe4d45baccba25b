// Stand-in for the maker's org.xbrl.word.common.util.SecurityUtil (library not served by any registry): defensive
// copies of mutable values.
package org.xbrl.word.common.util;

import java.util.Date;

public class SecurityUtil {
	private SecurityUtil() {
	}

	/** A copy of the date, or null. */
	public static Date getClones(Date date) {
		return date == null ? null : (Date) date.clone();
	}
}
