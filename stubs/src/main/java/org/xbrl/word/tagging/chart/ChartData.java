// Stand-in for org.xbrl.word.tagging.chart.ChartData, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.chart;

import java.util.ArrayList;

/** The series of one chart and its chart type. */
public class ChartData extends ArrayList<SeriesData> {
	private static final long serialVersionUID = 1L;

	private ChartTypeEnum chartType = ChartTypeEnum.BAR_CHART;

	public ChartTypeEnum getChartType() {
		return this.chartType;
	}

	public void setChartType(ChartTypeEnum chartType) {
		this.chartType = chartType;
	}
}
