/*
 * Service for XdbDictUpdate records keyed by table name, with save-or-update calls taking a
 * table's update time, a four-argument getRedisValue lookup, and a SQL query returning a
 * string-to-string map.
 */
package net.obsavex.cloud.word.service;

import java.util.Date;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.XdbDictUpdate;

import org.apache.poi.util.Internal;

public interface DictUpdateService extends BaseServiceI<XdbDictUpdate> {

	XdbDictUpdate findByName(String tableName);

	void saveOrUpdateDict(String tableName, Date updateTime);

	void saveOrUpdateXmlLastUpdate(String tableName, Date date);

	String getRedisValue(String regionName, String key, String field, String str);

	@Internal
    Map<String, String> queryMap(String sql);

}
