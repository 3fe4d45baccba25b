/*
 * Template lookups and concept mapping persistence. Concept mappings are saved through a JDBC work
 * unit that compares the given mappings with every cr_mapping row, then inserts new ones and
 * updates changed ones. Template lookups resolve a report type through the report type service and
 * pick the newest template by publish date, preferring a matching industry. getByReportTypeAndDate
 * first normalises the industry with industryConfirm, then selects by native SQL against template
 * version date ranges.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrConceptMapping;
import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportTypeServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("templateServiceImpl")
public class TemplateServiceImpl extends BaseServiceImpl<CrTemplate> implements TemplateServiceI  {
    @Autowired
    private IdentifierService identifierService;
	@Autowired
	private CrReportTypeServiceI reportTypeService;

    
    class ConceptMappingSaveWork implements Work
    {
        /**
         * Input mappings; those that differ from a stored row are marked for update in place.
         */
        List<CrConceptMapping> concepts;
        /**
         * Built per execute call as concept name to mapping, then pruned to only the mappings that
         * must be written.
         */
        Map<String, CrConceptMapping> existingMappings;
        
        @Override
        public void execute(Connection conn) throws SQLException
        {
            existingMappings = new HashMap<String, CrConceptMapping>();
            for (CrConceptMapping cm : concepts)
            {
                // If two inputs share a concept name, the later one wins.
                existingMappings.put(cm.getQName(), cm);
            }
            
            PreparedStatement mapStatement = conn.prepareStatement("SELECT concept_name, table_name, column_name, label_cn, base_unit, data_type FROM cr_mapping");
            ResultSet rs = null;
    	    try
    	    {
    	        rs = mapStatement.executeQuery();
    	        // One object reused for every row, only so isEqual can compare the stored values
    	        // with the input mapping.
    	        CrConceptMapping compare = new CrConceptMapping();
    	        while (rs.next())
    	        {
    	            String qName = rs.getString(1);
    	            compare.setQName(qName);
    	            compare.setTableName(rs.getString(2));
    	            compare.setColumnName(rs.getString(3));
    	            compare.setLabelCn(rs.getString(4));
    	            compare.setUnit(rs.getString(5));
    	            compare.setDataType(rs.getString(6));
    	            
    	            // Rows for concepts not in the input are ignored. Example: inputs A, B, C; the
    	            // table holds A unchanged and B with another column name; A is removed, B is
    	            // marked for update, C stays unmarked and is inserted.
    	            CrConceptMapping cm = existingMappings.get(qName);
    	            if (cm == null)
    	                continue;
    	            if (cm.isEqual(compare) )
    	                existingMappings.remove(qName);
    	            else
    	                cm.setUpdate(true);
    	        }    	        
    	    }
    	    finally
    	    {
    	        try
    	        {
    	            rs.close();
    	        }
    	        catch (SQLException e)
    	        {
    	        }
    	        try
    	        {
    	            mapStatement.close();
    	        }
    	        catch (SQLException e)
    	        {
    	        }
    	    }
            
    	    PreparedStatement insertStatement = conn.prepareStatement("INSERT INTO cr_mapping (mapid, concept_name, table_name, column_name, label_cn, base_unit, data_type) values(?,?,?,?,?,?,?) ");
    	    try
    	    {
    	        for (CrConceptMapping cm : existingMappings.values())
    	        {
    	            if (!cm.isUpdate())
    	            {
    	                // Each inserted row takes a fresh id from the identifier service for
    	                // cr_mapping.
    	                insertStatement.setLong(1, identifierService.getNextId("cr_mapping"));
    	                insertStatement.setString(2, cm.getQName());
    	                insertStatement.setString(3, cm.getTableName());
    	                insertStatement.setString(4, cm.getColumnName());
                        insertStatement.setString(5, cm.getLabelCn());
                        insertStatement.setString(6, cm.getUnit());
                        insertStatement.setString(7, cm.getDataType()); 
                        insertStatement.execute();
    	            }
    	        }
    	    }
    	    finally
    	    {
    	        try
                {
                    insertStatement.close();
                }
                catch (SQLException e)
                {
                }
    	    }
    	    
    	    // Updates match on concept name, so every stored row with that name is overwritten.
    	    PreparedStatement updateStatement = conn.prepareStatement("UPDATE cr_mapping set table_name = ?, column_name = ?, label_cn=?, base_unit=?, data_type=? WHERE concept_name = ?");
    	    try
            {
    	        for (CrConceptMapping cm : existingMappings.values())
    	        {
    	            if (cm.isUpdate())
    	            {
    	                updateStatement.setString(1, cm.getTableName());
                        updateStatement.setString(2, cm.getColumnName());
                        updateStatement.setString(3, cm.getLabelCn());
                        updateStatement.setString(4, cm.getUnit());
                        updateStatement.setString(5, cm.getDataType()); 
                        updateStatement.setString(6, cm.getQName());
                        updateStatement.execute();
    	            }
    	        }
            }
            finally
            {
                try
                {
                    updateStatement.close();
                }
                catch (SQLException e)
                {
                }
            }
    	    
        }
    }
    
    @Override
    public void saveConceptMapping(List<CrConceptMapping> concepts)
    {
        // Null or empty input does nothing.
        if (concepts == null || concepts.size() <= 0)
            return;
        
        ConceptMappingSaveWork work = new ConceptMappingSaveWork();
        work.concepts = concepts;
        super.doWork(work);
    }

	@Override
	public CrTemplate getByReportType(String reportType, String industry) {
		CrReportType type = reportTypeService.getById(reportType);
		// An unknown report type gives null without querying templates.
		if (type == null) {
			return null;
		}
		String hql = "from CrTemplate where reportType=:type";
		hql += " order by publishDate desc";
		HashMap<String, Object> parasMap = new HashMap<String, Object>();
		parasMap.put("type", type);
		List<CrTemplate> list = find(hql, parasMap);
		// With an industry given, the newest template of that industry wins; with no match or no
		// industry, the newest template of the type is returned. Example: X of industry a
		// published before Y of industry b; industry a gives X, industry c gives Y.
		if (!StringUtils.isEmpty(industry)) {
			for (CrTemplate t : list) {
				if (StringUtils.equals(industry, t.getIndustry())) {
					return t;
				}
			}
		}
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}	
	
	@Override
	public CrTemplate getByReportTypeExtra(String reportType, String industry) {
		CrReportType type = reportTypeService.getById(reportType);
		// Both a known report type and a non-empty industry are required; otherwise null.
		if (type==null || StringUtils.isEmpty(industry)){
			return null;
		}
		// Templates with no industry also match, so the newest among those and the exact-industry
		// ones is chosen.
		String hql = "from CrTemplate where reportType=:type and (industry=:industry or industry is null or industry = '')";
		hql += " order by publishDate desc";
		HashMap<String, Object> parasMap = new HashMap<String, Object>();
		parasMap.put("type", type);
		parasMap.put("industry", industry);
		List<CrTemplate> list = find(hql, parasMap);
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}	

	@Override
	public List<CrTemplate> getAllTemplates(String ownId) {
			HashMap<String, Object> parasMap = new HashMap<String, Object>();
		
			// Templates with no owner are listed for every owner; an empty result gives null, not
			// an empty list.
			String hql = "from CrTemplate where owner=:ownId or owner is null  order by name";
			
			parasMap.put("ownId", ownId);

			List<CrTemplate> list = find(hql, parasMap);
			if (list.size() == 0) {
				return null;
			} else {
				return list;
			}
	}


	@Override
	public List<CrTemplate> getTemplateById(String tmpId) {
		HashMap<String, Object> parasMap = new HashMap<String, Object>();
		
		String hql = "from CrTemplate where id=:id";
		
		parasMap.put("id", tmpId);

		List<CrTemplate> list = find(hql, parasMap);
		// Returns null when no template has the id, otherwise the list of matches.
		if (list.size() == 0) {
			return null;
		} else {
			return list;
		}		
	}

	@Override
	public List<CrTemplate> getAllTemplates(String orgId, String periodType)
	{
		HashMap<String, Object> parasMap = new HashMap<String, Object>();
		
		String hql;
		// periodType must be non-null. The value once lists all of the organisation's templates
		// without a period filter; any other value must match exactly. Unlike the one-argument
		// overload, no rows give an empty list.
		if(periodType.equals("once"))
		{
			hql = "from CrTemplate where owner = :orgId order by name";
		}else
		{
			hql = "from CrTemplate where owner = :orgId and periodType=:periodType  order by name";
			parasMap.put("periodType", periodType);
		}
		parasMap.put("orgId", orgId);

		List<CrTemplate> list = find(hql, parasMap);
		if (list.size() == 0) {
			return list;
		} else {
			return list;
		}
	}
	/**
	 * @param reportType 报告类型
	 * @param industry 行业
	 * @param reportMarkDate 报告期
	 * @return template 
	 */
	@Override
	public CrTemplate getByReportTypeAndDate(String reportType, String industry, Date reportMarkDate)
	{
		// Replaces the industry with one the report type actually has templates for, or null, in
		// which case no industry filter is added.
		industry = industryConfirm(reportType,industry);
		Map<String, Object> params = new HashMap<>();
		params.put("type", reportType);
		// Native SQL, so type is bound to the raw report type string, not the report type entity.
		// Templates join version rows on report type and on report mark date equal to version
		// date; a template without a version row still passes because the b columns are then null.
		String sql = "SELECT template_id FROM cr_template a LEFT JOIN cr_template_version b ON a.report_mark_date=b.version_date and b.report_type = A .report_type WHERE a.report_type=:type AND (b.report_type IS NULL OR b.report_type = a.report_type) AND (b.industry IS NULL OR b.industry = a.industry) ";
		if (!StringUtils.isEmpty(industry)){
			sql += " AND a.industry = :industry ";
			params.put("industry", industry);
		}
		if (reportMarkDate != null){
			// A null bound on either side leaves that side open; with no date given, no range
			// filter applies.
			sql += "AND (b.report_mark_date_min IS NULL OR b.report_mark_date_min <= :markDate) AND (b.report_mark_date_max IS NULL OR b.report_mark_date_max >= :markDate) ";
			params.put("markDate", reportMarkDate);
		}
		sql += "ORDER BY report_mark_date DESC";
		List<Map<String,Object>> target = this.findBySql(sql, params);
		if (target != null && target.size() != 0){
			// The row with the latest report mark date is loaded by id; no rows give null.
			return this.getById((String)target.get(0).get("template_id"));
		}else {
			return null;
		}
	}

	/**
	 * Returns the given industry if any template of the type has it; otherwise the newest
	 * template's industry, which may be null; null when the type is unknown or has no templates.
	 * Example: templates of industries a and b, b newest, input c: returns b.
	 */
	public String industryConfirm(String reportType, String industry){
		CrReportType type = reportTypeService.getById(reportType);
		if (type == null){
			return null;
		}
		String hql = "from CrTemplate where reportType=:type";
		hql += " order by publishDate desc";
		HashMap<String, Object> parasMap = new HashMap<String, Object>();
		parasMap.put("type", type);
		List<CrTemplate> list = find(hql, parasMap);
		if (!StringUtils.isEmpty(industry)) {
			for (CrTemplate t : list) {
				if (StringUtils.equals(industry, t.getIndustry())) {
					return industry;
				}
			}
		}
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0).getIndustry();
		}
	}
}
