// Stand-in for org.xbrl.word.report.XbrlUsage, a class of a library no registry serves; called members only.
package org.xbrl.word.report;

public class XbrlUsage {
}
