/*
 * Wraps a JDBC statement and its result set so that both can be released together through
 * Closeable, and reads column values by name without regard to case. The setters close a different
 * previously held object before replacing it. clear(false) only drops the references. getString
 * and getObject share a label-to-index map that is built lazily from the result set metadata.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class JdbcResult implements Closeable {

	private Statement statement;
	private ResultSet rows;
	private Map<String, Integer> columnIndexes;
	
	public ResultSet getRows() {
		return rows;
	}

	public void setRows(ResultSet rows) {
		// Passing the object already held must not close it, so only a different, non-null
		// previous result set is closed.
		if(this.rows != rows && this.rows != null){
			closeRows();
		}
		this.rows = rows;
	}
	
	public void clear(boolean close){
		if(close){
			try {
				close();
			} catch (IOException e) {		
				e.printStackTrace();
			}
		}else{
			rows = null;
			statement = null;
		}
	}

	public JdbcResult() {

	}
	
	public void setStatement(Statement stmt){
		if(this.statement != stmt && statement != null){
			closeStatement();
		}
		this.statement = stmt;
	}

	public JdbcResult(Statement stmt) {
		this.statement = stmt;
	}

	public Statement getStatement() {
		return statement;
	}
	
	
	/**
	 * An SQLException from close is swallowed, so the field is cleared only when closing succeeds.
	 */
	private void closeStatement(){
		if (this.statement != null) {
			try {
				statement.close();
				statement = null;
			} catch (SQLException ex) {
			
			}
		}
	}
	
	private void closeRows(){
		if (this.rows != null) {
			try {
				rows.close();
				rows = null;
			} catch (SQLException ex) {
			
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Rows are closed before the statement that produced them.
		closeRows();
		closeStatement();
	}

	public boolean next() throws SQLException{
		return rows.next();
	}
	
	public String getString(String name) throws SQLException{
		// The map is built once per instance and is kept when setRows later installs another
		// result set.
		boolean none = columnIndexes == null; 
		if(none){
			columnIndexes = new HashMap<String, Integer>();
			ResultSetMetaData metaData = rows.getMetaData();
			for(int i=1; i <= metaData.getColumnCount();i++){
				String label = metaData.getColumnLabel(i);
				Integer num = Integer.valueOf(i);
				columnIndexes.put(label, num);
				// Each label is stored as is, upper-cased and lower-cased. For label "Amount", a
				// lookup of "aMoUnt" misses the exact key but hits "AMOUNT". When labels collide,
				// the later column wins.
				columnIndexes.put(label.toUpperCase(), num);
				columnIndexes.put(label.toLowerCase(), num);
			}
		}
		Integer index = columnIndexes.get(name);
		if(index == null) index = columnIndexes.get(name.toUpperCase());
		if(index != null){
			return rows.getString(index);
		}
		// Names not in the map fall back to the driver's own by-name lookup.
		return rows.getString(name);
	}
	
	public Object getObject(String name) throws SQLException{
		boolean none = columnIndexes == null; 
		if(none){
			columnIndexes = new HashMap<String, Integer>();
			ResultSetMetaData metaData = rows.getMetaData();
			for(int i=1; i <= metaData.getColumnCount();i++){
				String label = metaData.getColumnLabel(i);
				Integer num = Integer.valueOf(i);
				columnIndexes.put(label, num);
				columnIndexes.put(label.toUpperCase(), num);
				columnIndexes.put(label.toLowerCase(), num);
			}
		}
		Integer index = columnIndexes.get(name);
		if(index == null) index = columnIndexes.get(name.toUpperCase());
		if(index != null){
			return rows.getObject(index);
		}
		return rows.getObject(name);
	}
}
