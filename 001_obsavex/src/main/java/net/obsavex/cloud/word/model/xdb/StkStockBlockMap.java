/*
 * Represents one link row between a block and a stock in stk_stock_block_map, identified by both
 * columns together through StkStockBlockMapPK. The two-argument constructor builds a link ready to
 * save, and the no-argument one lets the persistence provider instantiate rows.
 */
package net.obsavex.cloud.word.model.xdb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "stk_stock_block_map", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(StkStockBlockMapPK.class)
public class StkStockBlockMap {


   private String blockId;
   private String stockId;


    @Id
    @Column(name = "BLOCK_ID", nullable = false, length = 36)
    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }


    @Id
    @Column(name = "STOCK_ID", nullable = false, length = 36)
    public String getStockId() {
        return stockId;
    }

    public void setStockId(String stockId) {
        this.stockId = stockId;
    }
    
    
    public StkStockBlockMap() {
    	
	}
    
    
    public StkStockBlockMap(String blockId, String stockId){
    	
    	this.blockId = blockId;
    	
    	this.stockId = stockId;
    }
}
