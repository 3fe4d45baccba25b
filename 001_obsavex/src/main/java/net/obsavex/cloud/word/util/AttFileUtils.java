package net.obsavex.cloud.word.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Helpers for report attachments: the previous report date whose attachments are carried over,
 * and unpacking of uploaded attachment archives.
 */
public class AttFileUtils {

	/**
	 * End date (yyyy-MM-dd) of the report before the one ending on date: the previous month end
	 * for monthly reports (PB0001), the previous quarter end for quarterly reports (PB0002), and
	 * the same date one year earlier for the other types (annual reports such as PB0003; a month
	 * end stays a month end). A date that does not parse throws IllegalArgumentException.
	 */
	public static String getPreviousReportDate(String reportType, String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Strict parsing rejects text such as a 30 February instead of rolling it into March.
		format.setLenient(false);
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(format.parse(date));
		} catch (ParseException e) {
			throw new IllegalArgumentException("report date " + date, e);
		}
		// Taken before shifting: going one year back from 28 February of a common year into a leap
		// year must give 29 February.
		boolean monthEnd = cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if ("PB0001".equals(reportType)) {
			// Day 1, then minus one day, lands on the last day of the previous month, whatever its
			// length.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.DAY_OF_MONTH, -1);
		} else if ("PB0002".equals(reportType)) {
			int month = cal.get(Calendar.MONTH);
			// Day 1 first, so changing the month cannot overflow from a 31st into the next month.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// Rounds down to the quarter's first month (0-based: May = 4 gives 3, April); the day
			// before is the previous quarter end, 31 March.
			cal.set(Calendar.MONTH, month - month % 3);
			cal.add(Calendar.DAY_OF_MONTH, -1);
		} else {
			cal.add(Calendar.YEAR, -1);
			if (monthEnd) {
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		}
		return format.format(cal.getTime());
	}

	/**
	 * Deletes everything inside the directory and keeps the directory itself.
	 */
	public static void clearDirectory(File dir) throws IOException {
		if (dir != null && dir.isDirectory()) {
			FileUtils.cleanDirectory(dir);
		}
	}

	/**
	 * Unpacks a zip stream into destDir, reading entry names in the given charset (e.g. "GBK" for
	 * archives made on Chinese Windows). Directories are created as needed; an entry whose name
	 * would leave destDir throws IOException. The stream is not closed.
	 */
	public static void decompression(InputStream input, String charset, String destDir) throws IOException {
		// Canonical form resolves "..", links and relative parts, so the containment check
		// compares real paths.
		File base = new File(destDir).getCanonicalFile();
		ZipInputStream zip = new ZipInputStream(input, Charset.forName(charset));
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File target = new File(base, entry.getName()).getCanonicalFile();
			// Rejects names such as "../x" that resolve outside base.
			if (!target.toPath().startsWith(base.toPath())) {
				throw new IOException("zip entry outside target directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				target.mkdirs();
			} else {
				// Archives may list files without separate directory entries.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					// Copies only the current entry; the zip stream ends at the entry boundary.
					IOUtils.copy(zip, out);
				}
			}
			zip.closeEntry();
		}
	}
}
