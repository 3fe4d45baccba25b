// Stand-in for the maker's org.xbrl.word.common.processor.ProcessType (library not served by any registry): the kind of
// work a request asks for.
package org.xbrl.word.common.processor;

public enum ProcessType {
	/** Word file validation (validate requests). */
	WordValidate,
	/** Queries of validation results and data. */
	WordQuery,
	/** Loading an XBRL instance into the database. */
	Xbrl2Db,
	/** Importing a file into a report. */
	ImportFile,
	/** HTML report processing. */
	HtmlValidate,
	/** Direct filing received by the server. */
	DirectFile,
	/** Direct filing sent on by a client proxy. */
	DirectProxy
}
