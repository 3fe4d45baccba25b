/*
 * Groups several IRow instances behind the IRow interface, so a set of rows can stand wherever one
 * row is expected. Reads such as cells, stock id, stock code, warnings and attach info come from
 * the first row held, and give null or false when the list is empty. Writes such as setCell,
 * setStockId, setStockCode and setUsed go to every row held. Rows keep insertion order in one
 * list, add and insertAfter return this so calls can chain, and size counts the single rows
 * reached through nested collections.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.annotation.JSONType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obsavex.cloud.word.query.expr.ExecutionContext;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Keeps fastjson from writing the single, isSingle and toArray properties; the getters marked
 * JsonIgnore do the same for Jackson.
 */
@JSONType(ignores = { "single", "isSingle", "toArray" })
public class MemRowCollection implements IRow {
	public MemRowCollection(IRow row) {
		rows.add(row);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	public MemRowCollection(IRow row1, IRow row2) {
		rows.add(row1);
		rows.add(row2);
	}

	// Builds a MemRow sized to the first row's cell count, taking stock id and code from the first
	// row and copying only cells 0 and 1. getReportId here always returns null, so that is the
	// report id the new row receives. With no rows there is nothing to copy, so the method throws.
	@Override
	public MemRow createSingleRow() {
		if (rows.size() > 0) {
			MemRow ret = new MemRow(rows.get(0).getCells().length);
			ret.setStockId(this.getStockId());
			ret.setStockCode(this.getStockCode());
			ret.addReportId(this.getReportId());
			ret.setCell(0, rows.get(0).getCells()[0]);
			ret.setCell(1, rows.get(0).getCells()[1]);
			return ret;
		}
		throw new IllegalArgumentException("应该现有一行才能调用此方法");
	}

	@Override
	public MemRowCollection add(IRow row) {
		this.rows.add(row);
		return this;
	}

	private final List<IRow> rows = new ArrayList<IRow>();

	private String id;

	public Object[] getCells() {
		return rows.size() > 0 ? rows.get(0).getCells() : null;
	}

	// Writes value at index into the cell array of every held row, so every row needs at least
	// index + 1 cells.
	public void setCell(int index, Object value) {
		for (IRow r : rows)
			r.getCells()[index] = value;
	}

	@JsonIgnore
	public String getStockId() {
		if (rows.size() > 0)
			return rows.get(0).getStockId();
		return null;
	}

	@JsonIgnore
	public String getCompId() {
		if (rows.size() > 0)
			return rows.get(0).getStockId();
		return null;
	}

	@JsonIgnore
	public String getStockCode() {
		if (rows.size() > 0)
			return rows.get(0).getStockCode();
		return null;
	}

	@JsonIgnore
	public boolean hasStockCode() {
		if (rows.size() > 0)
			return rows.get(0).hasStockCode();
		return false;
	}

	public void setStockId(String stockId) {
		if (rows.size() > 0)
			for (IRow r : rows)
				r.setStockId(stockId);
	}

	@JsonIgnore
	public boolean isSingle() {
		return false;
	}

	@JsonIgnore
	public List<IRow> toList() {
		return rows;
	}

	public void setRow(int row, IRow data) {
		if (row <= -1 || row >= rows.size())
			throw new IllegalArgumentException("argument row index: " + row);

		rows.set(row, data);
	}

	public void applyScale(int clmIndex, BigDecimal dd) {
		for (int i = 0, l = rows.size(); i < l; i++)
			rows.get(i).applyScale(clmIndex, dd);
	}

	// Runs every row even after one fails, because execute is called before the && test. The
	// result is true only when all rows return true, and it is true for an empty list.
	public boolean execute(ExecutionContext context) {
		boolean result = true;
		for (int i = 0, l = rows.size(); i < l; i++)
			result = rows.get(i).execute(context) && result;

		return result;
	}

	// Reads from the first row only. It gives null for an empty collection, for an index past the
	// last cell, or for a cell that is not a BigDecimal.
	public BigDecimal getValueAsDecimal(int colindex) {
		Object[] os = getCells();
		if (os != null && colindex < os.length)
			return os[colindex] instanceof BigDecimal ? (BigDecimal) os[colindex] : null;
		else
			return null;
	}

	public void setWarnInfo(WarnInformation warnInfo) {
		if (rows.size() > 0)
			rows.get(0).setWarnInfo(warnInfo);
	}

	@JsonIgnore
	public WarnInformation getWarnInfo() {
		if (rows.size() > 0)
			return rows.get(0).getWarnInfo();
		return null;
	}

	@JsonIgnore
	public WarnInformation[] getWarnInformations() {
		if (rows.size() > 0)
			return rows.get(0).getWarnInformations();
		return null;
	}

	public Object getCellValue(int index) {
		if (rows.size() > 0)
			return rows.get(0).getCellValue(index);

		return null;
	}

	@Override
	public boolean hasStockCodeRow(String stockCode) {
		for (int i = 0, l = rows.size(); i < l; i++) {
			IRow r = rows.get(i);
			if (r != null && r.hasStockCodeRow(stockCode))
				return true;
		}

		return false;
	}

	@Override
	public void setStockCode(String stockCode) {
		if (rows.size() > 0) {
			for (IRow r : rows) {
				r.setStockCode(stockCode);
			}
		}

	}

	@Override
	public boolean isMatchedRow(IRow row) {
		// StringUtils.equals treats two nulls as equal, so an empty collection matches a row that
		// has neither stock code nor stock id.
		if (StringUtils.equals(this.getStockCode(), row.getStockCode())
				&& StringUtils.equals(this.getStockId(), row.getStockId())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty(int[] sourceIndexes) {
		// Scans from the last row back and lets the first non-null row decide. If every slot is
		// null or the list is empty, the collection counts as empty.
		for (int i = rows.size() - 1; i > -1; i--) {
			IRow row = rows.get(i);
			if (row != null) {
				return row.isEmpty(sourceIndexes);
			}
		}
		return true;
	}

	@Override
	public void setId(String id) {
		// The id goes both to the first row and to the local field. getId prefers the first row,
		// so the local field is only seen while the list is empty.
		if (rows.size() > 0) {
			rows.get(0).setId(id);
		}
		this.id = id;
	}

	@Override
	@JsonIgnore
	public String getId() {
		if (rows.size() > 0) {
			return rows.get(0).getId();
		}
		return this.id;
	}

	@Override
	public boolean hasReportId(String reportId) {
		for (int i = 0, l = rows.size(); i < l; i++) {
			IRow r = rows.get(i);
			if (r != null && r.hasReportId(reportId))
				return true;
		}

		return false;

	}

	@Override
	public int size() {
		int size = 0;
		// A single row counts as one and a nested collection adds its own size, so one row plus a
		// collection of three rows gives 4; null entries add nothing.
		for (int i = 0, l = rows.size(); i < l; i++) {
			IRow r = rows.get(i);
			if (r != null) {
				if (r.isSingle())
					size++;
				else
					size += r.size();
			}
		}

		return size;
	}

	@Override
	public boolean isUsed() {
		// Always false, even after setUsed(true), which only marks the held rows.
		return false;
	}

	@Override
	public void setUsed(boolean used) {
		for (IRow r : rows)
			r.setUsed(used);
	}

	// The three report-key mutators do nothing here, and getReportId returns null; report ids are
	// looked up on the held rows instead, as getRowsByReportId does.
	@Override
	public void addReportId(ReportKey reportId) {
	}

	@Override
	public void addReportId(ReportKey[] reportId) {
	}

	@Override
	public void removeReportId(ReportKey id) {
	}

	@Override
	public List<IRow> getRowsByReportId(String reportId) {
		// Returns null rather than an empty list when no held row carries a key with the given
		// report id.
		List<IRow> result = null;
		for (IRow r : rows) {
			ReportKey[] ss = r.getReportId();
			if (ss != null) {
				for (int i = 0; i < ss.length; i++) {
					if (StringUtils.equals(reportId, ss[i].getReportId())) {
						if (result == null)
							result = new ArrayList<IRow>();

						result.add(r);
					}
				}
			}
		}

		return result;
	}

	@Override
	public ReportKey[] getReportId() {
		return null;
	}

	@Override
	public List<IRow> getRowsExcludeReportType(String reportType) {
		// Keeps rows that lack the report type and are not yet used. Unlike getRowsByReportId, it
		// gives an empty list when nothing qualifies.
		List<IRow> result = null;

		for (IRow r : rows) {
			if (!r.hasReportType(reportType)) {
				if (!r.isUsed()) {
					if (result == null)
						result = new ArrayList<IRow>();

					result.add(r);
				}
			}
		}

		return result != null ? result : Collections.<IRow> emptyList();
	}

	@Override
	public boolean hasReportType(String reportType) {
		for (IRow r : rows) {
			if (r.hasReportType(reportType))
				return true;
		}

		return false;
	}

	@Override
	public MemRowCollection insertAfter(IRow row, IRow targetRow) {

		// Finds the target by identity, not equals, and inserts right after its first occurrence;
		// if the target is absent, the row is appended at the end.
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) == targetRow) {
				rows.add(i + 1, row);
				return this;
			}
		}

		return this.add(row);
	}

	@Override
	public void removeReportType(String reportType) {
		for (IRow r : rows)
			r.removeReportType(reportType);
	}

	@Override
	public CellAttachInfo[] getCellAttachInfos() {
		return rows.size() > 0 ? rows.get(0).getCellAttachInfos() : null;
	}

	@Override
	public void setCellAttachInfo(int clmIndex, CellAttachInfo value) {
		// Stores value at clmIndex in each held row's attach-info array, so every row must return
		// an array long enough for that index.
		for (IRow r : rows) {
			CellAttachInfo[] cds = r.getCellAttachInfos();
			cds[clmIndex] = value;
		}
	}

	@Override
	public CellAttachInfo getCellAttachInfoValue(int colIndex) {
		if (rows.size() > 0)
			return rows.get(0).getCellAttachInfoValue(colIndex);
		return null;
	}
}
