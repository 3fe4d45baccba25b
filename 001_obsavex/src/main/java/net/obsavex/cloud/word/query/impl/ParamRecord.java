/*
 * Plain field holder: key, name, count, description and a SQL creation date.
 */
package net.obsavex.cloud.word.query.impl;

import java.sql.Date;

class ParamRecord {
	String key;
	String name;
	int count;
	String description;
	Date createdDate;
}
