// Stand-in for org.xbrl.word.tagging.chart.SeriesData, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** A named series of chart points. */
public class SeriesData {
	private String name;
	private final List<DataPoint> values = new ArrayList<DataPoint>();

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addValue(String x, BigDecimal y) {
		this.values.add(new DataPoint(x, y));
	}

	public List<DataPoint> getValues() {
		return this.values;
	}
}
