/*
 * Describes a calculated index on top of IndexInfo: a code, an expression, warning and message
 * expressions, a block calculation kind, and child indexes. Child indexes can be given directly or
 * parsed on demand from the JSON in content. hashCode is computed once and cached, and equals
 * compares the own fields, the child lists and then the base class.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * fastjson leaves the "prepared" property out.
 */
@JSONType(ignores = "prepared")
public class CustomIndexInfo extends IndexInfo{
	private String indexCode;
	private String content;
	private String expression;
	private List<IndexInfo> childIndexes;
	private BlockCalcType blockCalcType;
	private String warnExpr;
	private String messageExpr;
	/**
	 * 0 means not yet computed; a hash that happens to compute as 0 is recomputed on each call.
	 */
	private int hashCache;

	public CustomIndexInfo() {
	}

	public String getIndexCode() {
		return indexCode;
	}

	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	/**
	 * A null source leaves every property at its default. Otherwise the base IndexInfo properties
	 * below are taken over, while the fields of this class stay unset.
	 */
	public CustomIndexInfo(IndexInfo indexInfo) {
		if (indexInfo == null) {
			return;
		}
		this.setIndexId(indexInfo.getIndexId());
		this.setIndexLabel(indexInfo.getIndexLabel());
		this.setIndexName(indexInfo.getIndexName());
		this.setDataType(indexInfo.getDataType());
		this.setDataScale(indexInfo.getDataScale());
		this.setDataPeriod(indexInfo.getDataPeriod());
		this.setAlias(indexInfo.getAlias());
		this.setColumnName(indexInfo.getColumnName());
		this.setNodeType(indexInfo.getNodeType());
		this.setParameters(indexInfo.getParameters());
		this.setRowNum(indexInfo.getRowNum());
		this.setShowScale(indexInfo.getShowScale());
		this.setShowType(indexInfo.getShowType());
	}

	/**
	 * Every instance reports itself as calculated; Jackson leaves this property out.
	 */
	@Override
	@JsonIgnore
	public boolean isCalIndex() {
		return true;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * While the list is null or empty and content is non-empty, content is parsed as a
	 * CustomIndexInfo and its children are taken. If it has none, the nested "customIndex" object
	 * is parsed instead. Parse errors are printed and ignored. An empty result leaves the list
	 * empty, so the parse runs again on the next call. The method never returns null: it falls
	 * back to an empty list.
	 */
	public List<IndexInfo> getChildIndexes() {
		if ((childIndexes == null || childIndexes.size() == 0) && !StringUtils.isEmpty(content)) {
			try {
				String json = this.content;
				
				CustomIndexInfo customIndex = JSON.parseObject(json, CustomIndexInfo.class);
				if (customIndex != null && customIndex.getChildIndexes() != null
						&& customIndex.getChildIndexes().size() > 0) {
					this.childIndexes = customIndex.getChildIndexes();
				} else {
					JSONObject obj = JSON.parseObject(json).getJSONObject("customIndex");
					if (obj != null) {
						customIndex = JSON.parseObject(obj.toJSONString(),
								CustomIndexInfo.class);
						if (customIndex != null
								&& customIndex.getChildIndexes().size() > 0) {
							this.childIndexes = customIndex.getChildIndexes();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (this.childIndexes == null) {
			this.childIndexes = new ArrayList<IndexInfo>(0);
		}
		return childIndexes;
	}

	public void setChildIndexes(List<IndexInfo> childIndexes) {
		this.childIndexes = childIndexes;
	}

	/**
	 * Returns the value of the first parameter whose name matches; an empty or null name, or no
	 * match, gives null.
	 */
	public String getParameterValue(String parameterName) {
		if (!StringUtils.isEmpty(parameterName)) {
			for (IndexParam p : getParameters()) {
				if (parameterName.equals(p.getParameterName())) {
					return p.getParameterValue();
				}
			}
		}
		return null;
	}

	/**
	 * 针对区间指标计算方式（0-无，1-加权平均，2-算术平均）
	 */
	public BlockCalcType getBlockCalcType() {
		return blockCalcType;
	}

	/**
	 * A null kind is stored as None.
	 */
	public void setBlockCalcType(BlockCalcType blockCalcType) {
		this.blockCalcType = blockCalcType == null ? BlockCalcType.None : blockCalcType;
	}

	/**
	 * Uses BlockCalcType.valueOf, e.g. 2 gives ArithmeticAvg and 5 gives None.
	 */
	public void setBlockCalcType(int blockCalcType) {
		this.blockCalcType = BlockCalcType.valueOf(blockCalcType);
	}

	public String getWarnExpr() {
		return warnExpr;
	}

	public void setWarnExpr(String warnExpr) {
		this.warnExpr = warnExpr;
	}

	public String getMessageExpr() {
		return messageExpr;
	}

	public void setMessageExpr(String messageExpr) {
		this.messageExpr = messageExpr;
	}

	/**
	 * Built once from the base hash, then from expression, indexCode, warnExpr and content with
	 * the factor 31. Later setter calls do not change the cached value.
	 */
	@Override
	public int hashCode() {
		if (hashCache == 0) {
			hashCache = super.hashCode();
			hashCache = 31 * hashCache + (expression != null ? expression.hashCode() : 0);
			hashCache = 31 * hashCache + (indexCode != null ? indexCode.hashCode() : 0);
			hashCache = 31 * hashCache + (warnExpr != null ? warnExpr.hashCode() : 0);
			hashCache = 31 * hashCache + (content != null ? content.hashCode() : 0);
		}
		return hashCache;
	}

	/**
	 * Child lists are read from the field, not the getter, so children not yet parsed from content
	 * count as an empty list. Lists must have the same size, and each child here must equal some
	 * child of the other, in any order.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CustomIndexInfo)) {
			return false;
		}
		CustomIndexInfo other = (CustomIndexInfo) o;
		if (!StringUtils.equals(indexCode, other.indexCode)) {
			return false;
		}
		if (blockCalcType != other.blockCalcType) {
			return false;
		}
		if (!StringUtils.equals(expression, other.expression)) {
			return false;
		}
		if (!StringUtils.equals(messageExpr, other.messageExpr)) {
			return false;
		}
		if (!StringUtils.equals(warnExpr, other.warnExpr)) {
			return false;
		}
		if (!StringUtils.equals(content, other.content)) {
			return false;
		}
		int len1 = this.childIndexes == null ? 0 : this.childIndexes.size();
		int len2 = other.childIndexes == null ? 0 : other.childIndexes.size();
		if (len1 != len2) {
			return false;
		}
		if (len1 > 0) {
			for (IndexInfo ii1 : this.childIndexes) {
				boolean hasOne = false;
				for (IndexInfo ii2 : other.childIndexes) {
					if (ii1.equals(ii2)) {
						hasOne = true;
						break;
					}
				}
				if (!hasOne) {
					return false;
				}
			}
		}
		return super.equals(other);
	}
}
