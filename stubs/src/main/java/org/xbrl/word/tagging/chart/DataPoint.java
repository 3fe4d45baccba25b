// Stand-in for org.xbrl.word.tagging.chart.DataPoint, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.chart;

import java.math.BigDecimal;

/** One point of a chart series: an x value (text or number) and a y value. */
public class DataPoint {
	private final Object x;
	private final BigDecimal y;

	public DataPoint(Object x, BigDecimal y) {
		this.x = x;
		this.y = y;
	}

	public Object getX() {
		return this.x;
	}

	public BigDecimal getY() {
		return this.y;
	}
}
