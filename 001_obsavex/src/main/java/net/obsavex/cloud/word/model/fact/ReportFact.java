/*
 * Carries one document fact as mutable data: its own id, the owning document's id, the concept id,
 * an axis flag with axis text, a unit, the value, and start and end dates. Every field is stored
 * exactly as given, with no parsing or checks.
 */
package net.obsavex.cloud.word.model.fact;

/**
* @ClassName: ReportFact 
* @Description: 文档事实java对象
 */
public class ReportFact {
	/** 文档事实标识 **/
	private long factId;
	/** 文档标识**/
	private long parentId;
	/** 维度实例标识 **/
	private long conceptId;
	/** 轴标识 **/
	private int axisFlag;
	/** 单位 **/
	private String measure;
	/** 轴值 **/
	private String otherAxis;	
	/** 文档事实值**/
	private String value;
	/** 开始生效时间**/
	private String startDate;
	/** 结束生效时间**/
	private String endDate;
	/** 获得文档事实标识**/
	public long getFactId() {
		// The three ids and the axis flag are primitives, so they read 0 until they are set; the
		// string fields read null.
		return factId;
	}
	/** 设置文档事实标识**/
	public void setFactId(long factId) {
		this.factId = factId;
	}
	/** 获得文档标识**/
	public long getParentId() {
		return parentId;
	}
	/** 设置文档标识**/
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	/** 获得维度实例标识**/
	public long getConceptId() {
		return conceptId;
	}
	/** 设置维度实例标识**/
	public void setConceptId(long conceptId) {
		this.conceptId = conceptId;
	}
	/** 获得轴标识**/
	public int getAxisFlag() {
		return axisFlag;
	}
	/** 设置轴标识**/
	public void setAxisFlag(int axisFlag) {
		this.axisFlag = axisFlag;
	}
	/** 获得单位**/
	public String getMeasure() {
		return measure;
	}
	/** 设置单位**/
	public void setMeasure(String measure) {
		this.measure = measure;
	}
	/** 获得轴值**/
	public String getOtherAxis() {
		return otherAxis;
	}
	/** 设置轴值**/
	public void setOtherAxis(String otherAxis) {
		this.otherAxis = otherAxis;
	}
	/** 获得值**/
	public String getValue() {
		return value;
	}
	/** 设置值**/
	public void setValue(String value) {
		this.value = value;
	}
	/** 获得开始生效时间**/
	public String getStartDate() {
		return startDate;
	}
	/** 设置开始生效时间**/
	public void setStartDate(String startDate) {
		// Dates are plain strings, so their format, and whether the start comes before the end,
		// are left to callers.
		this.startDate = startDate;
	}
	/** 获得结束生效时间**/
	public String getEndDate() {
		return endDate;
	}
	/** 设置结束生效时间**/
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
