// Stand-in for the maker's org.xbrl.word.common.cache.CacheType (library not served by any registry): the kinds of
// cached data a "clear cache" message can name.
package org.xbrl.word.common.cache;

public enum CacheType {
	Taxonomy,
	WordTemplate,
	Mapping,
	Xbrl2DbMapping,
	IndexDictionary,
	RSAKey,
	AccessUser,
	SystemConfig,
	/** Taxonomy sets kept by the report processors. */
	TAXONOMY,
	/** Report templates (mappings, pages, configs) kept by the report processors. */
	TEMPLATE,
	/** Report data kept by the report processors. */
	REPORT,
	/** XBRL input resources kept by the report processors. */
	XBRL_RESOURCE,
	/** The rule levels in force. */
	RULELEVELCENTER
}
