/*
 * Describes one column of a MemTable: it holds a fixed reference to its owning table, the index of
 * the data item the column reads, and the column's name, title, data type, partionRowNum and
 * description. The column's own position in the table is looked up once from the table's column
 * list and then cached.
 */
package net.obsavex.cloud.word.query;

/**
 * <p>
 * 内存数据表的列类
 * </p>
 * 
 */
public class MemColumn {

    private final MemTable table;

    /**
     * The second constructor leaves valueIndex at its default of 0.
     */
    public MemColumn(MemTable tab, int valueIndex) {
        this.table = tab;
        this.valueIndex = valueIndex;
    }

    public MemColumn(MemTable tab) {
        this.table = tab;
    }

	/**
	 * 列对应的数据项索引
	 */
    private int valueIndex;

    /**
     * @return the valueIndex
     */
    public int getValueIndex() {
        return valueIndex;
    }

    public MemTable getTable() {
        return table;
    }

	private int columnIndex = -1;

    /**
	 * 列的序号，首次调用时从所属表的列集合中查找并缓存
	 */
    public int getColumnIndex() {
    	// indexOf compares with equals, which this class does not override, so the lookup matches
    	// this exact object; if the column is not in the list, indexOf gives -1 and the search
    	// runs again on the next call.
    	if(this.columnIndex == -1){
			this.columnIndex = this.table.getColumns().indexOf(this);
		}
        return columnIndex;
    }

    private String columnName;

	/**
	 * 列名称
	 */
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    private String columnTitle;

    /** 列标题 */
    public String getColumnTitle() {
        return columnTitle;
    }

    public void setColumnTitle(String columnTitle) {
        this.columnTitle = columnTitle;
    }

    private ColumnDataType dataType;

    /** 数据类型 */
    public ColumnDataType getDataType() {
        return dataType;
    }

    public void setDataType(ColumnDataType dataType) {
        this.dataType = dataType;
    }

	private int partionRowNum;

	/**
	 * 分区行号
	 */
	public int getPartionRowNum() {
		return partionRowNum;
	}

	public void setPartionRowNum(int partionRowNum) {
		this.partionRowNum = partionRowNum;
	}

	private String description;
	
	/**
	 * 列的描述信息
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
