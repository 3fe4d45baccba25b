/*
 * Identifies a cached query by its SQL text and schema only; the update timestamp is carried along
 * but plays no part in equality or hashing, so two keys that differ only in timestamp are equal.
 */
package net.obsavex.cloud.word.query.engine;

import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

class QueryKey {
	private String sql;
	private String schema;
	private Timestamp updateTime;
	private int cachedHash;

	public String getSql() {
		return sql;
	}

	public QueryKey() {
	}

	public QueryKey(String sql, String schema, Timestamp updateTime) {
		this.sql = sql;
		this.schema = schema;
		this.updateTime = updateTime;
	}

	public QueryKey(String sql, String schema) {
		this.sql = sql;
		this.schema = schema;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public int hashCode() {
		// The hash is computed on first use and kept, so setSql or setSchema after that leaves it
		// unchanged; sql and schema must be non-null here.
		if (this.cachedHash == 0) {
			this.cachedHash = this.sql.hashCode() * 13 + this.schema.hashCode();
		}
		return this.cachedHash;
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof QueryKey))
			return false;
		QueryKey key = (QueryKey) obj;
		// StringUtils.equals treats two nulls as equal.
		if (StringUtils.equals(key.sql, this.sql) && StringUtils.equals(key.schema, this.schema)) {
			return true;
		}
		return false;
	}
}
