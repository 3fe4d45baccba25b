/*
 * Composite key for the block-stock link: two keys are equal when blockId and stockId both match,
 * with null matching null. It is Serializable and has value-based equality and hashing, so the
 * persistence context can use it to look up link rows.
 */
package net.obsavex.cloud.word.model.xdb;

import java.io.Serializable;

import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;

/**
 * 主键对象
 */
public class StkStockBlockMapPK implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String blockId;
	private String stockId;
	private int _hashCode;

	@Column(name = "BLOCK_ID", nullable = false, length = 36)
	public String getBlockId() {
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}
	@Column(name = "STOCK_ID", nullable = false, length = 36)
	public String getStockId() {
		return this.stockId;
	}

	public void setStockId(String stockId) {
		this.stockId = stockId;
	}
	
	
	public StkStockBlockMapPK(){
		
	}
	
	public StkStockBlockMapPK(String blockId, String stockId){
		
		this.blockId = blockId;
		this.stockId = stockId;		
	}
	
	
    @Override
    public boolean equals(Object obj) {
    	// Compares with the null-aware StringUtils.equals, so a key with both ids null equals any
    	// other key with both ids null.
    	if(obj instanceof StkStockBlockMapPK){
    		StkStockBlockMapPK  pk = (StkStockBlockMapPK) obj;
    		if(StringUtils.equals(blockId, pk.blockId)
    				&& StringUtils.equals(stockId, pk.stockId)){
    			
    			return true;
    		}
    	}
    	return false;
    }
     
    
    
    @Override
    public int hashCode() {
        // Cached on first use: blockId "A" and stockId "B" give 65 + 66 = 131. A result of 0, as
        // when both fields are null, is recomputed on every call.
        if (_hashCode == 0) {
        	_hashCode = (blockId != null ? blockId.hashCode() : 0)+
        			(stockId != null ? stockId.hashCode() : 0);
        }
        return _hashCode;
    }

	
}
