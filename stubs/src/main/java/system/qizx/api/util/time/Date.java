// Stand-in for system.qizx.api.util.time.Date, a class of a library no registry serves; called members only.
// A calendar date (xs:date without time zone): parse, print as yyyy-MM-dd, convert to java.util.Date.
package system.qizx.api.util.time;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;

public class Date {

	private final LocalDate date;

	public Date(int year, int month, int day) {
		try {
			this.date = LocalDate.of(year, month, day);
		} catch (DateTimeException e) {
			throw new system.qizx.api.util.time.DateTimeException(e.getMessage());
		}
	}

	/** Parses yyyy-MM-dd (a time zone or time part after the day is ignored). */
	public static Date parseDate(String s) throws system.qizx.api.util.time.DateTimeException {
		String t = s == null ? "" : s.trim();
		if (!t.matches("-?\\d{4,}-\\d{2}-\\d{2}([T+\\-Z].*)?"))
			throw new system.qizx.api.util.time.DateTimeException("invalid date: " + s);
		int neg = t.startsWith("-") ? 1 : 0;
		int dash = t.indexOf('-', neg);
		return new Date(Integer.parseInt(t.substring(0, dash)), Integer.parseInt(t.substring(dash + 1, dash + 3)),
				Integer.parseInt(t.substring(dash + 4, dash + 6)));
	}

	/** Parses yyyyMMdd. */
	public static Date parseTerseDate(String s) throws system.qizx.api.util.time.DateTimeException {
		String t = s == null ? "" : s.trim();
		if (!t.matches("\\d{8}"))
			throw new system.qizx.api.util.time.DateTimeException("invalid date: " + s);
		return new Date(Integer.parseInt(t.substring(0, 4)), Integer.parseInt(t.substring(4, 6)),
				Integer.parseInt(t.substring(6, 8)));
	}

	/** Midnight of the date in the default time zone. */
	public java.util.Date toJavaDate() {
		return java.util.Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Date && ((Date) obj).date.equals(date);
	}

	@Override
	public int hashCode() {
		return date.hashCode();
	}

	/** yyyy-MM-dd. */
	@Override
	public String toString() {
		return date.toString();
	}
}
