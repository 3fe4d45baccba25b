/*
 * Holds the page number and size of a paged query, and marks the result as paginated once the
 * total count is set.
 */
package net.obsavex.cloud.word.data2db;

/**
 * <p>
 * 分页信息
 * </p>
 * 
 */
public class Data2DbPage {

	private int pageSize = 10;
	private int pageNum = 1;
	private int recordCount; 
	private boolean pagination = false;

	/**
	 * Values below 1 are ignored, so the defaults of page 1 and 10 rows stay.
	 */
	public Data2DbPage(int pageNum, int pageSize) {
		if (pageNum >= 1)
			this.pageNum = pageNum;
		if (pageSize >= 1)
			this.pageSize = pageSize;		
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * Zero-based first row, e.g. page 3 of 10 rows starts at row 20.
	 */
	public int getRowStart() {
		return (pageNum - 1) * pageSize;
	}

	public boolean isPagination() {
		return pagination;
	}

	
	public int getRecordCount() {
		return recordCount;
	}
	/**
	 * 设置所有匹配数据的行数
	 * 
	 * @param count
	 */
	public void setRecordCount(int count) {
		pagination = true;
		recordCount = count;
	}

}
