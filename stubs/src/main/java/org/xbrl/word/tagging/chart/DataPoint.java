// Stand-in for org.xbrl.word.tagging.chart.DataPoint, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.chart;

public class DataPoint {
}
