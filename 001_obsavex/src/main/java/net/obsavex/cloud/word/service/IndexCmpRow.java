/*
 * Holds one row of an index comparison table: a stock code, a fixed-size array of cell values
 * (BigDecimal, String or other objects) and a separate axis value used only for ordering. Readers
 * turn cells into plain strings, formatted display strings or decimals, and the formatted reader
 * also hands each string it produces to its column's max-length tracking. Three comparators sort
 * rows: by a numeric cell descending, by axis value descending, or by stock code ascending, with
 * nulls placed last in each.
 */
package net.obsavex.cloud.word.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.xbrl.word.utils.Decimal;
import net.obsavex.cloud.data.velocity.StringHelper;

/**
 * 指数对比中某一行。
 */
public class IndexCmpRow {
	private String stockCode;
	private Object[] cells;
	private BigDecimal axisValue;

	@JsonIgnore
	public BigDecimal getAxisValue() {
		return axisValue;
	}

	public void setAxisValue(BigDecimal axisValue) {
		this.axisValue = axisValue;
	}

	/**
	 * The array length fixes the column count; setCell ignores indexes outside 0 to cellCount-1.
	 */
	public IndexCmpRow(int cellCount) {
		cells = new Object[cellCount];
	}

	/**
	 * 取股票代码。
	 * 
	 * @return
	 */
	public String getStockCode() {
		return stockCode;
	}

	/**
	 * 设置股票代码。
	 * 
	 * @param stockCode
	 */
	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	/**
	 * 取单元格数据。
	 * 
	 * @return
	 */
	public Object[] getCells() {
		return cells;
	}

	/**
	 * 设置单元格数据。
	 * 
	 * @param cells
	 */
	public void setCells(Object[] cells) {
		// Stores a copy, so later changes to the caller's array do not reach this row.
		this.cells = (cells != null) ? Arrays.copyOf(cells, cells.length) : null;
	}

	/**
	 * 设置单元格数值。
	 * 
	 * @param index
	 * @param cell
	 */
	public void setCell(int index, Object cell) {
		// An out-of-range index is dropped without an error.
		if (index > -1 && index < cells.length) {
			cells[index] = cell;
		}
	}

	/**
	 * 返回表格每个单元格的值。如果单元值为Decimal类型， 返回其"toPlainString"属性值。
	 * 
	 * @param cellIndex
	 * @return
	 */
	public String getCellAsString(int cellIndex) {
		if (cellIndex < cells.length && cellIndex > -1) {
			Object val = cells[cellIndex];
			// toPlainString avoids exponent notation, e.g. 1E+3 becomes "1000"; a cell of any type
			// other than BigDecimal or String yields null.
			if (val instanceof BigDecimal) {
				return ((BigDecimal) val).toPlainString();
			} else if (val instanceof String) {
				return (String) val;
			}
		}
		return null;
	}

	/**
	 * 返回表格每个单元格的值。如果单元值为BigDecimal类型， 返回按列小数位数补齐并加千分位的字符串。
	 * 
	 * @param cellIndex
	 * @return
	 */
	public String getCellAsString(int cellIndex, IndexCmpColumn column) {
		if (cellIndex < cells.length && cellIndex > -1) {
			Object val = cells[cellIndex];
			if (val instanceof BigDecimal) {
				BigDecimal v = (BigDecimal) val;
				// Pads the scale up to the column's decimals but never rounds down: 1.5 with
				// decimals 2 becomes 1.50, while 1.234 keeps three places.
				if (v.scale() < column.getDecimals()) {
					v = v.setScale(column.getDecimals());
				}

				String result = v.toPlainString();
				if (column.isPercent()) {
					// The percent sign is only appended; the value is not multiplied by 100, so a
					// cell of 12.5 is shown as 12.5%.
					result = StringHelper.formatComma(result) + "%";
				} else {
					result = StringHelper.formatComma(result);
				}
				// Each string returned by this method is passed to the column through
				// setMaxLength; null cells and out-of-range indexes return an empty string and
				// pass nothing.
				column.setMaxLength(result);
				return result;
			} else if (val instanceof String) {
				String v = (String) val;
				column.setMaxLength(v);
				return v;
			} else if (val != null) {
				String v = val.toString();
				column.setMaxLength(v);
				return v;
			}
		}
		return "";
	}

	/**
	 * 返回表格每个单元格的数值类型。如果单元值非数值类型，返回null。
	 * 
	 * @param cellIndex
	 * @return
	 */
	public BigDecimal getCellAsDecimal(int cellIndex) {
		if (cellIndex < cells.length && cellIndex > -1) {
			Object val = cells[cellIndex];
			if (val instanceof BigDecimal) {
				return (BigDecimal) val;
			} else if (val instanceof String) {
				// String cells go through Decimal.parse instead of returning null; cells of any
				// other type yield null.
				return Decimal.parse((String) val);
			}
		}
		return null;
	}

	/**
	 * 创建相应索引列的比较器。
	 * 
	 * @param cellIndex
	 * @return
	 */
	public static Comparator<IndexCmpRow> createComparator(int cellIndex) {
		return new CellComparator(cellIndex);
	}

	/**
	 * Shared instances; both comparators keep no state, so one instance serves every sort.
	 */
	public static Comparator<IndexCmpRow> AXIS_COMPARATOR = new AxisComparator();
	public static Comparator<IndexCmpRow> CODE_COMPARATOR = new CodeComparator();

	// 按数值列降冒序排列
	static class CellComparator implements Comparator {
		private int cellIndex;

		CellComparator(int cellIndex) {
			this.cellIndex = cellIndex;
		}

		/**
		 * Only cells holding a BigDecimal count; a numeric String, an index past the array end or
		 * any other value is treated as null and sorts after all numbers. Negating compareTo gives
		 * descending order, e.g. 5 before 3, and compareTo ignores scale, so 1.0 and 1.00 tie.
		 */
		public int compareCell(IndexCmpRow left, IndexCmpRow right) {
			Object leftObj = (cellIndex < left.getCells().length) ? left.getCells()[cellIndex] : null;
			Object rightObj = (cellIndex < right.getCells().length) ? right.getCells()[cellIndex] : null;
			BigDecimal first = (leftObj instanceof BigDecimal) ? (BigDecimal) leftObj : null;
			BigDecimal second = (rightObj instanceof BigDecimal) ? (BigDecimal) rightObj : null;
			// Reference equality covers the both-null case in one test before the single-null
			// checks.
			if (first == second)
				return 0;
			else if (first == null)
				return 1;
			else if (second == null)
				return -1;
			else {
				return -first.compareTo(second);
			}
		}

		public int compare(Object arg0, Object arg1) {
			return compareCell((IndexCmpRow) arg0, (IndexCmpRow) arg1);
		}
	}

	// 按轴值列进行降序排
	static class AxisComparator implements Comparator {
		/**
		 * Same rule as CellComparator, applied to axisValue: descending, with null axis values
		 * last.
		 */
		public int compareAxisValue(IndexCmpRow left, IndexCmpRow right) {
			BigDecimal first = left.axisValue;
			BigDecimal second = right.axisValue;
			if (first == second)
				return 0;
			else if (first == null)
				return 1;
			else if (second == null)
				return -1;
			else {
				return -first.compareTo(second);
			}
		}

		public int compare(Object arg0, Object arg1) {
			return compareAxisValue((IndexCmpRow) arg0, (IndexCmpRow) arg1);
		}
	}

	// 按项目代在列进行排序
	static class CodeComparator implements Comparator {
		/**
		 * Ascending lexicographic order by String.compareTo with null codes last, e.g. "600000"
		 * before "600001".
		 */
		public int compareStockCode(IndexCmpRow left, IndexCmpRow right) {
			String first = left.stockCode;
			String second = right.stockCode;
			if (first == second)
				return 0;
			else if (first == null)
				return 1;
			else if (second == null)
				return -1;
			else {
				return first.compareTo(second);
			}
		}

		public int compare(Object arg0, Object arg1) {
			return compareStockCode((IndexCmpRow) arg0, (IndexCmpRow) arg1);
		}
	}
}
