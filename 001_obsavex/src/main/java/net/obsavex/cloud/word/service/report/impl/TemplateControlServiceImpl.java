/*
 * Manages template controls (CrTemplateControl) through the Hibernate base service. It can read a
 * template's tag-to-control map with raw JDBC, list controls by template and optionally page in
 * controlOrder order, and sync a template's controls to a new list. saveXdbConfigInfo makes sure a
 * config info row, a config set row and the link row between them exist in the XDB2 tables,
 * inserting only the ones that are missing.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.obsavex.cloud.word.model.report.CrTemplateControl;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.TemplateControlServiceI;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.springframework.stereotype.Service;

@Service("templateControlServiceImpl")
public class TemplateControlServiceImpl  extends BaseServiceImpl<CrTemplateControl> implements TemplateControlServiceI  {
	
	/**
	 * A Hibernate Work: it holds templateId as input, and execute fills tagControlMap on the
	 * session's connection when doWork runs it.
	 */
	static class TemplateIdControlWork implements Work {
		
		String templateId;
		Map<String,String> tagControlMap = new HashMap<String,String>(); 
		
		TemplateIdControlWork(String templateId){
			this.templateId = templateId; 
		}
		
		@Override
		public void execute(Connection conn) throws SQLException {
			PreparedStatement stmt = null;
			ResultSet result = null;
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT " + " tag_id, control_id FROM cr_template_control where template_id = ?");
			stmt = conn.prepareStatement(sql.toString());

			try {
			    stmt.setString(1,  templateId);
				result = stmt.executeQuery();
				while (result.next()) {
					// If a tag_id appears more than once, a later row overwrites an earlier one.
					// The query has no ORDER BY, so which control wins is not fixed.
					tagControlMap.put(result.getString(1), result.getString(2)); 
				}
			} finally {
				if (result != null) {
					try {
						result.close();
					} catch (Exception e) {
					}
				}
				// SQL errors from setString or executeQuery still propagate after cleanup; errors
				// while closing the result set are ignored.
				stmt.close();
			}
		}
	}  

	@Override
	public Map<String, String> findByTemplateId(String templateId) {
		TemplateIdControlWork work = new TemplateIdControlWork(templateId); 
		doWork(work);
		// An empty map is returned when the template has no controls.
		return work.tagControlMap;
	}
	
	@Override
	public List<CrTemplateControl> getByTemplateId(String tid) {
		String hql = "from CrTemplateControl where templateId = :tid order by controlOrder";
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("tid", tid);
		return this.find(hql, params);
	}
	
	@Override
	public void updateTemplateControls(String tid, List<CrTemplateControl> newList) {
		Set<String> newIds = new HashSet<String>();
		for (CrTemplateControl item : newList) {
			saveOrUpdate(item);
			newIds.add(item.getControlId());
		}
		for (CrTemplateControl item : getByTemplateId(tid)) {
			if (!newIds.contains(item.getControlId())) {
				delete(item);
			}
		}
	}
	
	@Override
	public List<CrTemplateControl> getByTemplateId(String tid, String pageId) {
		String hql = "from CrTemplateControl where templateId = :tid and pageId=:pageId order by controlOrder";
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("tid", tid);
		params.put("pageId", pageId);
		return this.find(hql, params);
	}
	
	
	private static final String QUERY_CONFIG_INFO_ID = 
			"SELECT ID FROM XDB2_CONFIG_INFOS WHERE CONFIG_URI = :uri";
	private static final String INSERT_CONFIG_INFO = 
			"INSERT INTO XDB2_CONFIG_INFOS(ID, CONFIG_CONTENT, CONFIG_DESC, CONFIG_URI, INDUSTRY_CODE) VALUES(:id,NULL,:type,:uri,:industry)";
	
	private static final String QUERY_CONFIG_SET_ID = 
			"SELECT CONFIG_SET_ID FROM XDB2_CONFIG_SETS WHERE REPORT_TYPE = :type and VERSION_DATE=:vDate and INDUSTRY_CODE=:industry";
	private static final String INSERT_CONFIG_SET = 
			"INSERT INTO XDB2_CONFIG_SETS (CONFIG_SET_ID, CONFIG_SET_DESC, INDUSTRY_CODE, REPORT_TYPE, USE_DEFAULT_SET, VERSION_DATE) "
			+ "VALUES(:id,NULL,:industry,:type,'T',:vDate)";
	
	private static final String QUERY_CONFIG_SET_FILE = 
			"SELECT CONFIG_ID FROM XDB2_CONFIG_SET_FILES WHERE CONFIG_ID=:id AND CONFIG_SET_ID=:setId";
	private static final String INSERT_CONFIG_SET_FILE = 
			"INSERT INTO XDB2_CONFIG_SET_FILES (CONFIG_ID, CONFIG_SET_ID) VALUES(:id,:setId)";
	
		
	@Override
	public void saveXdbConfigInfo(String uri,String xpe, String vd, String ind) {
		// Missing industry and version date fall back to "ALL" and "4000-01-01", and these values
		// are used both to look up and to insert rows.
		if (StringUtils.isEmpty(ind)) {
			ind = "ALL";
		}
		if (StringUtils.isEmpty(vd)) {
			vd = "4000-01-01";
		}
		
		//init id
		String id = null, setId = null;
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("uri", uri);
		
		// The config info row is looked up by URI; a new row with a random UUID is inserted only
		// when none exists. xpe is stored as its CONFIG_DESC.
		String sql = QUERY_CONFIG_INFO_ID;
		List<Map<String,String>> resultList = findBySql(sql, map);
		if (resultList != null && resultList.size() > 0) {
			id = resultList.get(0).get("ID");
		}
		if (StringUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			
			sql = INSERT_CONFIG_INFO;
			map.put("type", xpe);
			map.put("id", id);
			map.put("industry", ind);
			executeSql(sql, map);
		}
		
		// Cleared between steps so that parameters from the previous statement don't carry into
		// the next one.
		map.clear();
		
		map.put("type", xpe);
		map.put("vDate", vd);
		map.put("industry", ind);
		
		// The config set is matched on report type (xpe), version date and industry. The insert
		// reuses this map with a generated id added.
		sql = QUERY_CONFIG_SET_ID;
		resultList = findBySql(sql, map);
		if (resultList != null && resultList.size() > 0) {
			setId = resultList.get(0).get("CONFIG_SET_ID");
		}
		if (StringUtils.isEmpty(setId)) {
			setId = UUID.randomUUID().toString();
			
			sql = INSERT_CONFIG_SET;
			map.put("id", setId);
			executeSql(sql, map);
		}
		
		map.clear();
		
		map.put("id", id);
		map.put("setId", setId);
		sql = QUERY_CONFIG_SET_FILE;
		resultList = findBySql(sql, map);
		
		// The link row is inserted only when absent, so a second call with the same arguments
		// finds all three rows and inserts nothing.
		if (resultList == null || resultList.size() == 0) {
			sql = INSERT_CONFIG_SET_FILE;
			executeSql(sql, map);
		}
		
	}
}
