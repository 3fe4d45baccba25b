/*
 * Describes one indicator column in a query: its identity, source table and column, display
 * settings and a list of IndexParam values. addDefaultParam, mergeDefaultParams and
 * defaultInheritedPeriod fill the parameter list by matching parameters by name and filling empty
 * values. equals and hashCode treat parameters as an unordered collection. The hash is computed
 * once and cached in cachedHash.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.word.model.info.ColumnTypeInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * calIndex and stockAxis are kept out of fastjson output here and out of Jackson output by
 * JsonIgnore on their getters.
 */
@JSONType(ignores = { "calIndex", "stockAxis" })
public class IndexInfo implements Cloneable {
	private String alias;
	private String indexId;
	private String indexName;
	private String columnName;
	private String indexLabel;
	private String nodeType;
	private String tableName;
	private String dataPeriod;
	private Integer dataScale;
	private String dataType;
	private boolean stockAxis;

	@JsonIgnore
	public boolean isStockAxis() {
		return stockAxis;
	}

	public void setStockAxis(boolean stockAxis) {
		this.stockAxis = stockAxis;
	}

	private String reportTypes;
	private String showType;
	private List<IndexParam> parameters;
	private List<IndexParam> indexAttachParams; // 指标附加参数

	private int rowNum = 0;
	private int showScale = 1;

	public int getRowNum() {
		return rowNum;
	}

	// Object.clone makes a shallow copy, so the clone shares the parameters and indexAttachParams
	// lists with the original, and adding a parameter to one adds it to both; cachedHash is copied
	// as well.
	@Override
	public IndexInfo clone() {
		try {
			return (IndexInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return this;
		}
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getShowScale() {
		return showScale;
	}

	public void setShowScale(int showScale) {
		this.showScale = showScale;
	}

	// True only when nodeType is exactly "C"; a null nodeType gives false.
	@JsonIgnore
	public boolean isCalIndex() {
		return "C".equals(nodeType);
	}

	public String getIndexName() {
		return indexName;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;

		if (o == null || (o instanceof IndexInfo == false))
			return false;

		return equals((IndexInfo) o);
	}

	// Compares indexId first, then requires the same parameter count, with null and empty lists
	// both counting as zero. Each of this object's parameters must be matched by IndexParam.equals
	// somewhere in the other's list, in any order. The remaining string fields, rowNum and
	// showScale follow. dataScale, reportTypes, showType, stockAxis and indexAttachParams are not
	// compared.
	public boolean equals(IndexInfo othr) {
		if (!StringUtils.equals(indexId, othr.indexId))
			return false; // 指标ID不一样
		int i = parameters == null ? 0 : parameters.size(), j = othr.parameters == null ? 0
				: othr.parameters.size();
		if (i == j) {
			boolean foundP = false;
			if (i > 0) {
				for (IndexParam ip : parameters) {
					foundP = false;
					for (IndexParam ip1 : othr.parameters) {
						if (ip.equals(ip1)) {
							foundP = true;
							break;
						}
					}
					if (foundP == false)
						return false;
				}
			}
		} else
			return false;

		if (!StringUtils.equals(indexName, othr.indexName))
			return false;
		if (!StringUtils.equals(indexLabel, othr.indexLabel))
			return false;
		if (!StringUtils.equals(dataPeriod, othr.dataPeriod))
			return false;
		if (this.rowNum != othr.rowNum)
			return false;
		if (this.showScale != othr.showScale)
			return false;
		if (!StringUtils.equals(columnName, othr.columnName))
			return false;
		if (!StringUtils.equals(tableName, othr.tableName))
			return false;
		if (!StringUtils.equals(nodeType, othr.nodeType))
			return false;
		if (!StringUtils.equals(dataType, othr.dataType))
			return false;
		if (!StringUtils.equals(alias, othr.alias))
			return false;

		return true;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getIndexLabel() {
		return indexLabel;
	}

	public void setIndexLabel(String indexLabel) {
		this.indexLabel = indexLabel;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDataPeriod() {
		return dataPeriod;
	}

	public void setDataPeriod(String dataPeriod) {
		this.dataPeriod = dataPeriod;
	}

	public Integer getDataScale() {
		return dataScale;
	}

	public void setDataScale(Integer dataScale) {
		this.dataScale = dataScale;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public List<IndexParam> getParameters() {
		if (parameters == null)
			parameters = new ArrayList<IndexParam>();
		return parameters;
	}

	public void setParameters(List<IndexParam> indexParams) {
		this.parameters = indexParams;
	}

	// Falls back to columnName and then indexName when no alias is set, so with alias and
	// columnName null and indexName "x" the result is "x"; equals and hashCode use the raw alias
	// field instead.
	public String getAlias() {
		if (alias == null) {
			return columnName != null ? columnName : indexName;
		}
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// Appends ip only when no existing parameter has the same name; a match leaves the existing
	// parameter and its value untouched.
	public void addDefaultParam(IndexParam ip) {
		if (ip == null)
			return;

		String pn = ip.getParameterName();
		boolean isExisted = false;
		int len = getParameters().size();
		// 合并参数
		for (int i = 0; i < len; i++) {
			if (pn.equals(getParameters().get(i).getParameterName())) {
				isExisted = true;
				return;
			}
		}

		if (!isExisted)
			getParameters().add(ip);
	}

	// len is read once, so each incoming entry is matched by name against the parameters present
	// when the call began. A match whose value is empty takes the incoming value. An unmatched
	// entry is appended as the same instance rather than a copy.
	public void mergeDefaultParams(List<IndexParam> ips) {
		if (ips == null)
			return;
		boolean isExisted = false;
		int len = getParameters().size(), j;
		// 合并参数
		for (IndexParam ip : ips) {
			String pn = ip.getParameterName();
			isExisted = false;
			for (j = 0; j < len; j++) {
				IndexParam ip1 = getParameters().get(j);
				if (pn.equals(ip1.getParameterName())) {
					isExisted = true;
					if (StringUtils.isEmpty(ip1.getParameterValue())) {
						ip1.setParameterValue(ip.getParameterValue());
					}
				}
			}
			if (!isExisted) {
				this.getParameters().add(ip);
			}
		}
	}

	// Looks for the reportPeriodType parameter by name; an empty or "None" value becomes Inherited
	// and any other value stays. When none exists, a clone of the shared constant is appended so
	// the constant's own value is not changed.
	public void defaultInheritedPeriod() {
		String rpt = DefaultIndexParams.REPORT_PERIOD_TYPE.getParameterName();
		int len = getParameters().size();
		for (int i = 0; i < len; i++) {
			IndexParam ip1 = getParameters().get(i);
			if (rpt.equals(ip1.getParameterName())) {
				if (StringUtils.isEmpty(ip1.getParameterValue())
						|| "None".equals(ip1.getParameterValue())) {
					ip1.setParameterValue(ReportPeriodType.Inherited
							.toString());
				}
				return;
			}
		}

		IndexParam ip = DefaultIndexParams.REPORT_PERIOD_TYPE.clone();
		ip.setParameterValue(ReportPeriodType.Inherited.toString());
		this.getParameters().add(ip);

	}

	// Zero means not yet computed; once hashCode stores a nonzero value, later calls return it as
	// is.
	private int cachedHash;

	@Override
	public int hashCode() {
		if (cachedHash == 0) {
			cachedHash = cachedHash
					* 31
					+ (dataPeriod != null ? dataPeriod.hashCode() : 0);
			cachedHash = cachedHash * 31
					+ (indexName != null ? indexName.hashCode() : 0);
			cachedHash = cachedHash * 31
					+ (indexId != null ? indexId.hashCode() : 0);
			cachedHash = cachedHash * 31 + (alias != null ? alias.hashCode() : 0);
			// Summing each parameter's name and value hashes makes the result independent of list
			// order, matching the order-free parameter check in equals.
			int parmHashs = 0;
			if (parameters != null) {
				for (IndexParam parm : parameters) {
					parmHashs += (parm.getParameterName() != null ? parm
							.getParameterName().hashCode() : 0)
							+ (parm.getParameterValue() != null ? parm
									.getParameterValue().hashCode() : 0);
				}
			}
			
			cachedHash = cachedHash * 31 + parmHashs;
		}
		return cachedHash;
	}

	public String getReportTypes() {
		return reportTypes;
	}

	// An indicator counts as a period indicator when reportTypes is null or empty.
	public boolean isPeriodIndex() {
		return StringUtils.isEmpty(reportTypes);
	}

	public void setReportTypes(String reportTypes) {
		this.reportTypes = reportTypes;
	}

	public List<IndexParam> getIndexAttachParams() {
		return indexAttachParams;
	}

	public void setIndexAttachParams(List<IndexParam> indexAttachParams) {
		this.indexAttachParams = indexAttachParams;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	@JsonIgnore
	public ColumnTypeInfo getColumnTypeInfo() {
		return ColumnTypeInfo.valueOf(showType);
	}

}
