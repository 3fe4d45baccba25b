/*
 * Maps rows of xdb_exch_tables, one per table name. Each row carries a one-character write status
 * and a one-character read status, each with its own timestamp. The class is a plain JPA entity
 * with property access and dynamic insert and update, and it holds no logic.
 */
package net.obsavex.cloud.pof.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "xdb_exch_tables", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbExchTables  {

     private String tableName;
     private String writeStatus;
     private Date writeTimestamp;
     private Date readTimestamp;
     private String readStatus;


	/**
	 * table_name is the key: non-null, unique and at most 30 characters long.
	 */
	@Id 
	@Column(name = "table_name", unique = true, nullable = false, length = 30)
    public String getTableName() {
        return this.tableName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
	/**
	 * The status columns are one character wide, so a longer value does not fit them.
	 */
	@Column(name = "write_status", length = 1)
    public String getWriteStatus() {
        return this.writeStatus;
    }
    
    public void setWriteStatus(String writeStatus) {
        this.writeStatus = writeStatus;
    }
    /**
     * Both timestamps are mapped as TIMESTAMP, so the time of day is kept. The length setting
     * applies only to string columns and has no effect here.
     */
    @Temporal(TemporalType.TIMESTAMP)
	@Column(name = "write_timestamp", length = 7)
    public Date getWriteTimestamp() {
        return this.writeTimestamp;
    }
    
    public void setWriteTimestamp(Date writeTimestamp) {
        this.writeTimestamp = writeTimestamp;
    }
    @Temporal(TemporalType.TIMESTAMP)
	@Column(name = "read_timestamp", length = 7)
    public Date getReadTimestamp() {
        return this.readTimestamp;
    }
    
    public void setReadTimestamp(Date readTimestamp) {
        this.readTimestamp = readTimestamp;
    }
	@Column(name = "read_status", length = 1)
    public String getReadStatus() {
        return this.readStatus;
    }
    
    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }
   
}
