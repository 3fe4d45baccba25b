// Stand-in for org.xbrl.word.report.util.WordReportUtils, a class of a library no registry serves; called members only.
package org.xbrl.word.report.util;

public class WordReportUtils {
}
