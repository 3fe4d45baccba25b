package net.obsavex.cloud.word.data2db;

import java.util.ArrayList;
import java.util.List;

public class Data2DbTableData {
	private String id = null;
	private boolean dataExists = false, empty = true;
	private long order = 1;
	private List<String> columnDatas = new ArrayList<String>();
	private List<Boolean> columnLocks = new ArrayList<Boolean>();

	public Data2DbTableData(String id) {
		this.id = id;
		// A null id, or one whose first character is below 'A', means no existing row. An empty id
		// throws here.
		if (this.id == null || this.id.charAt(0) < 'A')
			return;// 无数据或错误的值
		this.dataExists = true;
		// 去掉前导的字母标记(最多5个)
		for (int i = 1; i <= 5; i++) {
			this.id = this.id.substring(1);
			if (this.id == null || this.id.length() == 0 || this.id.charAt(0) < 'A')
				return;//无流水码的情况
		}
	}

	public void addColumnData(String v) {
		// Any non-null value marks the row non-empty, even an empty string.
		if (v != null)
			this.empty = false;
		this.columnDatas.add(v);
	}

	public void addColumnLock(Boolean v) {
		this.columnLocks.add(v);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the columnDatas
	 */
	public List<String> getColumnDatas() {
		return columnDatas;
	}

	/**
	 * @return the dataExists
	 */
	public boolean isDataExists() {
		return dataExists;
	}

	/**
	 * @return the empty
	 */
	public boolean isEmpty() {
		return empty;
	}

	/**
	 * @return the order
	 */
	public long getOrder() {
		return order;
	}

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(long order) {
		this.order = order;
	}

	/**
	 * @return the columnLocks
	 */
	public List<Boolean> getColumnLocks() {
		return columnLocks;
	}

}
