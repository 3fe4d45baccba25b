// Stand-in for org.xbrl.word.tagging.chart.ChartTypeEnum, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.chart;

/** Kind of chart. */
public enum ChartTypeEnum {
	BAR_CHART, LINE_CHART, PIE_CHART, SCATTER_CHART
}
