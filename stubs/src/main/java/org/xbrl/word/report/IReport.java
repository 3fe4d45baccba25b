// Stand-in for org.xbrl.word.report.IReport, a class of a library no registry serves; called members only.
package org.xbrl.word.report;

public class IReport {
}
