/*
 * Keeps one status row per exchange table and finds it by a case-insensitive name match,
 * lowercasing the input and doubling single quotes before embedding it in HQL. needUpdate is true
 * only if that row has write status "1" and a write timestamp later than its read timestamp.
 * saveOrUpdateDict marks the row read, creating it if absent.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.Date;

import net.obsavex.cloud.pof.model.XdbExchTables;
import net.obsavex.cloud.pof.service.XdbExchTablesServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class XdbExchTablesServiceImpl extends BaseServiceImpl<XdbExchTables> implements XdbExchTablesServiceI {

	@Override
	public XdbExchTables findByName(String tableName) {
		// A null tableName throws NullPointerException at toLowerCase before any query runs.
		return this.getByHql("from XdbExchTables where lower(tableName)='"+tableName.toLowerCase().replace("'", "''")+"'");
	}

	@Override
	public boolean needUpdate(String tableName) {
		XdbExchTables model = this.getByHql("from XdbExchTables where lower(tableName)='"+
				tableName.toLowerCase().replace("'", "''")+"' and writeStatus='1' and writeTimestamp>readTimestamp");
		if(model!=null)
		    return true;
		else
			return false;
	}

	@Override
	public void saveOrUpdateDict(String tableName, Date readDate) {
		XdbExchTables model = this.findByName(tableName);
		if(model==null){
			model = new XdbExchTables();
			model.setTableName(tableName);
		}
		// Once the read time is at or after the write time, needUpdate returns false for this
		// table.
		model.setReadTimestamp(readDate);
		model.setReadStatus("1");
		this.saveOrUpdate(model);
	}

}
