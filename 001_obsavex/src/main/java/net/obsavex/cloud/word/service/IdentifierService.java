/*
 * Service for CrIdentifier records that keeps numeric values per table name: reading the next id,
 * setting, saving or directly writing a value, and initComponentRegister.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.report.CrIdentifier;

public interface IdentifierService extends BaseServiceI<CrIdentifier> {
	

	    long getNextId(String tableName);

	    void initComponentRegister();

		 @Deprecated
	    void setNextId(String tableName,long id);

	     void saveNextId(String tableName, long id);
	    
	    void saveSequenceValueDirect(String tableName, long sequenceValue);
}
