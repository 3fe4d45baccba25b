/*
 * Describes a query request of type "customIndex" on top of IndexQueryRequest, adding a
 * CustomIndexInfo and an int mode that both take part in equality and hashing. Several list
 * getters create an empty list on first access so callers can append without a null check. The
 * other getters pass the stored reference through unchanged.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * allColumns is left out of fastjson output by this annotation and out of Jackson output by the
 * JsonIgnore on its getter.
 */
@JSONType(ignores = { "allColumns" })
public class CustomIndexQueryRequest extends IndexQueryRequest {
	private CustomIndexInfo customIndex;
	private int mode;

	// Fixes queryType at construction, so every instance reports the custom-index type without a
	// setter call.
	public CustomIndexQueryRequest() {
		this.queryType = "customIndex";
	}

	public CustomIndexInfo getCustomIndex() {
		return customIndex;
	}

	public void setCustomIndex(CustomIndexInfo customIndex) {
		this.customIndex = customIndex;
	}

	@Override
	@JsonIgnore
	public List<IndexInfo> getAllColumns() {
		if (allColumns == null)
			allColumns = new ArrayList<IndexInfo>();
		return allColumns;
	}

	@Override
	public void setAllColumns(List<IndexInfo> allColumns) {
		this.allColumns = allColumns;
	}

	@Override
	public List<String> getBlocks() {
		if (blocks == null)
			blocks = new ArrayList<String>();
		return blocks;
	}

	@Override
	public void setBlocks(List<String> blocks) {
		this.blocks = blocks;
	}

	// Unlike the getters for allColumns, blocks and defaultParams, this getter and those for
	// specifiedStocks and indexColumns return null when nothing was set.
	@Override
	public List<String> getExcludeStocks() {
		return excludeStocks;
	}

	@Override
	public void setExcludeStocks(List<String> excludeStocks) {
		this.excludeStocks = excludeStocks;
	}

	@Override
	public List<String> getSpecifiedStocks() {
		return specifiedStocks;
	}

	@Override
	public List<IndexParam> getDefaultParams() {
		if (this.defaultParams == null)
			defaultParams = new ArrayList<IndexParam>();
		return defaultParams;
	}

	@Override
	public void setDefaultParams(List<IndexParam> defaultParams) {
		this.defaultParams = defaultParams;
	}

	@Override
	public void setSpecifiedStocks(List<String> specifiedStocks) {
		this.specifiedStocks = specifiedStocks;
	}

	@Override
	public List<IndexInfo> getIndexColumns() {
		return indexColumns;
	}

	@Override
	public void setIndexColumns(List<IndexInfo> indexColumns) {
		this.indexColumns = indexColumns;
	}

	@Override
	public boolean isIndexQuery() {
		return true;
	}

	// Extends the parent hash with mode and then customIndex, the same two fields equals checks
	// after the parent comparison, keeping hashing in step with equality.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mode;
		result = prime * result
				+ ((customIndex == null) ? 0 : customIndex.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CustomIndexQueryRequest other = (CustomIndexQueryRequest) obj;
		if (mode != other.mode)
			return false;
		if (customIndex == null) {
			if (other.customIndex != null)
				return false;
		} else if (!customIndex.equals(other.customIndex))
			return false;
		return true;
	}

}
