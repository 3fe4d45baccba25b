/*
 * Carries the settings of an index query: boolean output switches, lists of blocks, excluded and
 * specified stocks, column definitions and default parameters, plus a market type and a request
 * time that is filled in lazily. The constructor sets the inherited queryType to "index", and
 * isIndexQuery returns true, so code holding a QueryRequest can tell this kind apart. allColumns
 * and requestTime are skipped by fastjson through @JSONType, and their getters also carry
 * Jackson's @JsonIgnore. equals and hashCode extend the superclass versions over all fifteen
 * fields declared here, so two requests match only when every flag, list, string and timestamp
 * matches.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.annotation.JSONType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 指数查询协议
 */
@JSONType(ignores={"allColumns", "requestTime"})
public class IndexQueryRequest extends QueryRequest {
    
    // Defaults for a new request: autoFillPramVal starts true and the other two switches start
    // false; all five switches take part in equals and hashCode.
    private boolean autoFillPramVal = true;
    private boolean sameTableAndParam = false;
    private boolean recordingCellAttachInfo = false;
    /**
     * 列名是否采用驼峰命名法
     */
    private boolean camelFormat = true;
    /**
     * 当个股数据值为空时是否显示空,或显示0
     */
    private boolean showEmptyColumnVal = false;


    public boolean isAutoFillPramVal() {
        return autoFillPramVal;
    }
    
    public void setAutoFillPramVal(boolean autoFillPramVal) {
        this.autoFillPramVal = autoFillPramVal;
    }

    public boolean isSameTableAndParam() { return sameTableAndParam; }

    public void setSameTableAndParam(boolean sameTableAndParam) { this.sameTableAndParam = sameTableAndParam; }

    public boolean isRecordingCellAttachInfo() {
		return recordingCellAttachInfo;
	}

	public void setRecordingCellAttachInfo(boolean recordingCellAttachInfo) {
		this.recordingCellAttachInfo = recordingCellAttachInfo;
	}

    public boolean isCamelFormat() {
        return camelFormat;
    }

    public void setCamelFormat(boolean camelFormat) {
        this.camelFormat = camelFormat;
    }

    public boolean isShowEmptyColumnVal() {
        return showEmptyColumnVal;
    }

    public void setShowEmptyColumnVal(boolean showEmptyColumnVal) {
        this.showEmptyColumnVal = showEmptyColumnVal;
    }

    // queryType is not declared in this class; it is set here so that every instance reports the
    // "index" type from construction onward.
    public IndexQueryRequest(){
        this.queryType = "index";
    }
    
    private Timestamp requestTime;

    /** 请求时间 */
    @JsonIgnore
    public Timestamp getRequestTime() {
		// The first read stamps the current time and keeps it, so later reads return that same
		// instant and not the time of construction; equals and hashCode read the field directly,
		// so a request whose time was never read or set still holds null there.
		if(requestTime ==null){
			requestTime = new Timestamp(new Date().getTime());
		}
		return requestTime;
	}

	public void setRequestTime(Timestamp requestTime) {
		this.requestTime = requestTime;
	}

	/** 指标或公式列编号 */
    protected List<String> blocks = new ArrayList<String>();
    
    /** 排除列表 */
    protected List<String> excludeStocks = new ArrayList<String>();
    
    // Like blocks and excludeStocks, this list starts empty and is replaced, not copied, by its
    // setter.
    protected List<String> specifiedStocks = new ArrayList<String>();

    protected List<IndexInfo> indexColumns = new ArrayList<IndexInfo>();
    
    /** 默认指标/公式参数 */
    protected List<IndexParam> defaultParams = new ArrayList<IndexParam>();

    /** 默认临时指标/公式参数 */
    protected List<IndexParam> defaultTempParams = new ArrayList<IndexParam>();

    // Unlike the other lists this one has no initial value, so getAllColumns returns null until
    // setAllColumns is called.
    protected List<IndexInfo> allColumns;

    // Kept as text rather than a boolean; isMergeOnlyAddRecord turns it into a flag.
    protected String mergeOnlyAddRecord = "true";
    
    /**
     * 所有列
     */
    @JsonIgnore
    public List<IndexInfo> getAllColumns() {
        return allColumns;
    }

    public void setAllColumns(List<IndexInfo> allColumns) {
        this.allColumns = allColumns;
    }
    
    public List<String> getBlocks() {
        return blocks;
    }
    public void setBlocks(List<String> blocks) {
        this.blocks = blocks;
    }

    public List<String> getExcludeStocks() {
        return excludeStocks;
    }
    
    public void setExcludeStocks(List<String> excludeStocks) {
        this.excludeStocks = excludeStocks;
    }
    
    public List<String> getSpecifiedStocks() {
        return specifiedStocks;
    }

    // Replaces a null list with a new empty one, so this getter never returns null even after
    // setDefaultParams(null); the other list getters return whatever was last set, including null.
    public List<IndexParam> getDefaultParams() {
        if (defaultParams == null)
            defaultParams = new ArrayList<IndexParam>();
        return defaultParams;
    }

    public void setDefaultParams(List<IndexParam> defaultParams) {
        this.defaultParams = defaultParams;
    }

    public List<IndexParam> getDefaultTempParams() {
        return defaultTempParams;
    }

    public void setDefaultTempParams(List<IndexParam> defaultTempParams) {
        this.defaultTempParams = defaultTempParams;
    }

    public void setSpecifiedStocks(List<String> specifiedStocks) {
        this.specifiedStocks = specifiedStocks;
    }

    public List<IndexInfo> getIndexColumns() {
        return indexColumns;
    }
    public void setIndexColumns(List<IndexInfo> indexColumns) {
        this.indexColumns = indexColumns;
    }


    @Override
    public boolean isIndexQuery() {
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash and folds in each field with the usual multiplier 31;
        // booleans add 1231 or 1237, the same values Boolean.hashCode uses.
        int result = super.hashCode();
        result = prime * result + ((allColumns == null) ? 0 : allColumns.hashCode());
        result = prime * result + (autoFillPramVal ? 1231 : 1237);
        result = prime * result + ((blocks == null) ? 0 : blocks.hashCode());
        result = prime * result + (camelFormat ? 1231 : 1237);
        result = prime * result + ((defaultParams == null) ? 0 : defaultParams.hashCode());
        result = prime * result + ((defaultTempParams == null) ? 0 : defaultTempParams.hashCode());
        result = prime * result + ((excludeStocks == null) ? 0 : excludeStocks.hashCode());
        result = prime * result + ((indexColumns == null) ? 0 : indexColumns.hashCode());
        // marketType is declared further down but is still part of the hash, matching its check in
        // equals.
        result = prime * result + ((marketType == null) ? 0 : marketType.hashCode());
        result = prime * result + ((mergeOnlyAddRecord == null) ? 0 : mergeOnlyAddRecord.hashCode());
        result = prime * result + (recordingCellAttachInfo ? 1231 : 1237);
        result = prime * result + ((requestTime == null) ? 0 : requestTime.hashCode());
        result = prime * result + (sameTableAndParam ? 1231 : 1237);
        result = prime * result + (showEmptyColumnVal ? 1231 : 1237);
        result = prime * result + ((specifiedStocks == null) ? 0 : specifiedStocks.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        // The superclass state is compared first, and a mismatch there ends the check before any
        // field of this class is read.
        if(!super.equals(obj))
            return false;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // IndexQueryRequest even when every field agrees.
        if(getClass() != obj.getClass())
            return false;
        IndexQueryRequest other = (IndexQueryRequest)obj;
        if(allColumns == null){
            if(other.allColumns != null)
                return false;
        }
        else if(!allColumns.equals(other.allColumns))
            return false;
        if(autoFillPramVal != other.autoFillPramVal)
            return false;
        if(blocks == null){
            if(other.blocks != null)
                return false;
        }
        else if(!blocks.equals(other.blocks))
            return false;
        if(camelFormat != other.camelFormat)
            return false;
        if(defaultParams == null){
            if(other.defaultParams != null)
                return false;
        }
        else if(!defaultParams.equals(other.defaultParams))
            return false;
        if(defaultTempParams == null){
            if(other.defaultTempParams != null)
                return false;
        }
        else if(!defaultTempParams.equals(other.defaultTempParams))
            return false;
        if(excludeStocks == null){
            if(other.excludeStocks != null)
                return false;
        }
        else if(!excludeStocks.equals(other.excludeStocks))
            return false;
        if(indexColumns == null){
            if(other.indexColumns != null)
                return false;
        }
        else if(!indexColumns.equals(other.indexColumns))
            return false;
        if(marketType == null){
            if(other.marketType != null)
                return false;
        }
        else if(!marketType.equals(other.marketType))
            return false;
        if(mergeOnlyAddRecord == null){
            if(other.mergeOnlyAddRecord != null)
                return false;
        }
        else if(!mergeOnlyAddRecord.equals(other.mergeOnlyAddRecord))
            return false;
        if(recordingCellAttachInfo != other.recordingCellAttachInfo)
            return false;
        if(requestTime == null){
            if(other.requestTime != null)
                return false;
        }
        else if(!requestTime.equals(other.requestTime))
            return false;
        if(sameTableAndParam != other.sameTableAndParam)
            return false;
        if(showEmptyColumnVal != other.showEmptyColumnVal)
            return false;
        if(specifiedStocks == null){
            if(other.specifiedStocks != null)
                return false;
        }
        else if(!specifiedStocks.equals(other.specifiedStocks))
            return false;
        return true;
    }

    @Override
    public String validateProtocol() {
        // Returns null without checking any field of the request.
        return null;
    }

    public String getMergeOnlyAddRecord() {
        return mergeOnlyAddRecord;
    }

    public void setMergeOnlyAddRecord(String mergeOnlyAddRecord) {
        this.mergeOnlyAddRecord = mergeOnlyAddRecord;
    }
    
    /**
     * 是否只合并新增记录
     */
	public boolean isMergeOnlyAddRecord() {
		// The constant comes first, so a null value yields false instead of throwing; the
		// comparison ignores case, so "TRUE" or "True" give true and any other text, such as
		// "yes", gives false.
		return "true".equalsIgnoreCase(this.mergeOnlyAddRecord);
	}

	/**
	 * 市场类型
	 */
	private String marketType;

	public String getMarketType() {
		return marketType;
	}

	public void setMarketType(String marketType) {
		this.marketType = marketType;
	}
}
