/*
 * Holds an in-memory table: a list of columns, a list of MemRow rows, and an index from stock id
 * to the positions of that stock's rows in the row list. appendRow keeps that index in step with
 * the row list, while rows added straight to the list returned by getRows bypass it. Each index
 * array keeps its filled slots at the front, with -1 padding after them. The getStockRows and
 * getStockRowsIndex readers turn those arrays into row positions or rows, optionally filtered by
 * stock code. Column lookups match names case-insensitively and return -1 when nothing matches.
 */
package net.obsavex.cloud.word.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MemTable {
	private boolean containsStockCode;

	public boolean containsStockCode() {
		return containsStockCode;
	}

	public void setContainsStockCode(boolean containsStockCode) {
		this.containsStockCode = containsStockCode;
	}

	private final List<MemRow> rows = new ArrayList<MemRow>();
	// row indexes per stock id, unused slots hold -1
	private final Map<String, int[]> stockRowIndexes = new HashMap<String, int[]>();
	/**
	 * Nothing in this class sets it to false, so appendRow takes the indexed path.
	 */
	private boolean indexed = true;

	private final List<MemColumn> columns = new ArrayList<MemColumn>();

	public boolean isMultiRecords() {
		return multiRecords;
	}

	public void setMultiRecords(boolean multiRecords) {
		this.multiRecords = multiRecords;
	}

	private boolean multiRecords;

	public List<MemColumn> getColumns() {
		return columns;
	}

	/**
	 * Returns the first column whose name matches the index info's column name ignoring case, or
	 * -1.
	 */
	public int indexOf(IndexInfo ii) {
		for (int i = 0, l = columns.size(); i < l; i++) {
			if (StringUtils.equalsIgnoreCase(columns.get(i).getColumnName(), ii.getColumnName()))
				return i;
		}

		return -1;
	}

	public int getColumnIndex(String name) {
		for (int i = 0, l = columns.size(); i < l; i++) {
			if (StringUtils.equalsIgnoreCase(columns.get(i).getColumnName(), name))
				return i;
		}

		return -1;
	}

	public void appendRow(MemRow row) {
		if (row == null)
			return;

		if (indexed) {
			String sid = row.getStockId();
			// The stock id is the index key, so a row without one is rejected before it is added.
			if (sid == null)
				throw new IllegalArgumentException("添加行之前， 必须设置行的stockCode信息");

			// The position the row is about to take, read before the add.
			int idx = rows.size();

			rows.add(row);

			int[] idxes = stockRowIndexes.get(sid);
			if (idxes != null) {
				boolean hasAssigned = false;

				// Slot 0 is filled when the array is created, so the search for a free -1 slot
				// starts at 1.
				for (int i = 1; i < idxes.length; i++) {
					if (idxes[i] == -1) {
						idxes[i] = idx;
						hasAssigned = true;
						break;
					}
				}

				// When no slot is free the array grows: for length 4, expandRowIndexes gives
				// 4*3/2+1 = 7 slots, the new position goes into slot 4, and slots 5 and 6 stay -1.
				if (!hasAssigned) {
					int l = idxes.length;

					int[] idxCopy = expandRowIndexes(idxes, l + 1);

					stockRowIndexes.put(sid, idxCopy);
					idxCopy[l] = idx;
				}
			} else {
				// A new stock starts with its position in slot 0 and three spare slots.
				stockRowIndexes.put(sid, new int[] { idx, -1, -1, -1 });
			}
		} else {
			rows.add(row);
		}
	}

	private int[] expandRowIndexes(int[] idxes, int newLength) {
		int l = idxes.length;

		if (newLength > l) {
			// Grows by about half plus one, but never below the requested length; when no growth
			// is needed, the same array comes back.
			int length_new = l * 3 / 2 + 1;
			if (length_new < newLength) {
				length_new = newLength;
			}

			int[] ret = Arrays.copyOf(idxes, length_new);
			for (int i = l; i < length_new; i++) {
				ret[i] = -1;
			}

			idxes = ret;
		}

		return idxes;
	}

	public List<MemRow> getRows() {
		return rows;
	}

	/**
	 * Returns the index array itself, padding included, or null for a null or unknown stock id.
	 */
	public int[] getStockRows(String stockId) {
		if (stockId != null)
			return stockRowIndexes.get(stockId);
		return null;
	}

	public int[] getStockRowsIndex(String stockId) {
		if (stockId != null) {
			int[] ids = stockRowIndexes.get(stockId);
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					// Copies the slots before the first -1, so {5, 9, -1, -1} gives {5, 9}. Slot 0
					// always holds a position, hence the i != 0 test.
					if (ids[i] == -1 && i != 0) {
						int[] ret = new int[i];
						System.arraycopy(ids, 0, ret, 0, i);
						return ret;
					}
				}
				// every slot is in use
				return Arrays.copyOf(ids, ids.length);
			}
		}

		return null;
	}

	public MemRow[] getStockRows(String stockId, String stockCode) {
		if (stockId != null) {
			int[] ids = stockRowIndexes.get(stockId);
			if (ids != null) {
				// 考虑索引长度，应该使用小范围
				MemRow[] mrs = new MemRow[ids.length];

				// idx tracks the last filled slot of mrs. A row matches when either stock code is
				// empty or the two are equal. The result is trimmed to idx + 1, so when nothing
				// matches the array is empty.
				int idx = -1;
				for (int i = 0; i < ids.length; i++) {
					int rid = ids[i];
					if (rid == -1)
						break;

					MemRow r = rows.get(rid);
					if (r != null) {
						if (StringUtils.isEmpty(stockCode) || StringUtils.isEmpty(r.getStockCode())
								|| StringUtils.equals(stockCode, r.getStockCode())) {
							idx++;
							mrs[idx] = r;
						}
					}
				}

				return Arrays.copyOf(mrs, idx + 1);
			}
		}

		return null;
	}

	@Deprecated
	public MemRow[] getStockRows(String stockId, String stockCode, String reportId) {
		if (StringUtils.isEmpty(reportId)) {
			return getStockRows(stockId, stockCode);
		}

		if (stockId != null) {
			int[] ids = stockRowIndexes.get(stockId);
			if (ids != null) {
				// 考虑索引长度，应该使用小范围
				MemRow[] mrs = new MemRow[ids.length];

				int idx = -1;
				for (int i = 0; i < ids.length; i++) {
					int rid = ids[i];
					if (rid == -1)
						break;

					MemRow r = rows.get(rid);
					if (r != null) {
						if (StringUtils.isEmpty(stockCode) || StringUtils.isEmpty(r.getStockCode())
								|| StringUtils.equals(stockCode, r.getStockCode())) {
							idx++;
							mrs[idx] = r;
						}
					}
				}

				// Unlike the two-argument overload, the returned array keeps the index array's
				// length, with null in every slot past the last matched row.
				return mrs;
			}
		}

		return null;
	}
}
