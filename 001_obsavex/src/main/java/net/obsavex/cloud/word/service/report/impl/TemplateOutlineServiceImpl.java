/*
 * Template outline data access on top of the generic base service: HQL lookups by template and by
 * page, a root-only tree query, and deletion through a JDBC work unit passed to doWork.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;

import org.hibernate.jdbc.Work;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("templateOutlineServiceImpl")
public class TemplateOutlineServiceImpl extends BaseServiceImpl<CrTemplateOutline> implements TemplateOutlineServiceI {

	
	/**
	 * Walks depth-first, parent before children: each outline gets the given level and is
	 * appended, then its children follow at level plus one. Example: root R with children A and B,
	 * A with child C, called with level 1, yields R at 1, A at 2, C at 3, B at 2. Every
	 * getChildren result must be a non-null list.
	 */
	private void flattenOutlines(List<CrTemplateOutline> olist, List<CrTemplateOutline> children, int level){
		for (int i=0; i < children.size(); i++){
			CrTemplateOutline ol = children.get(i);
			ol.setLevel(level);
			olist.add(ol);
			List<CrTemplateOutline> nextChildren = ol.getChildren();
			flattenOutlines(olist, nextChildren, level + 1);
		}
	}
	
	@Override
	public List<CrTemplateOutline> findByTree(String hql, Map<String, Object> map) {
		// Only rows whose parent id is the string 0 are kept, as level-1 roots in query order; all
		// other rows are dropped and no children are attached here.
		List<CrTemplateOutline> froms = find(hql, map);
		List<CrTemplateOutline> tos = new LinkedList<>();
		
		for (int i = 0; i < froms.size(); i++) {
			CrTemplateOutline ol = froms.get(i);
			if ("0".equals(ol.getPid())){
				ol.setLevel(1);
				tos.add(ol);				
			}
		}
		return tos;
	}

	@Override
	public List<CrTemplateOutline> findByTemplateId(String templateId) {
		String hql = "from CrTemplateOutline ot where ot.templateId = :templateId order by outlineOrder";
		Map<String, Object> params = new HashMap<>();
		params.put("templateId", templateId);
		return find(hql, params);
	}

	@Override
	public List<CrTemplateOutline> findByTemplateIdAndPageId(String templateId, String pageId) {
		// The 1=1 clause lets each optional condition start with and; with both arguments empty,
		// every outline is returned.
		StringBuffer hql = new StringBuffer("from CrTemplateOutline ot where 1=1 ");
		Map<String, Object> params = new HashMap<>();
		if (!StringUtils.isEmpty(templateId)){
			hql.append(" and ot.templateId = :templateId");
			params.put("templateId", templateId);
		}
		if (!StringUtils.isEmpty(pageId)){
			hql.append(" and ot.pageId = :pageId");
			params.put("pageId", pageId);
		}
		return find(hql.toString(), params);
	}

	
	@Override
	public void delete(List<CrTemplateOutline> outs) {
		// Null or empty input does nothing.
		if (outs == null || outs.size() <= 0) return;
		
		OutlineDeleteWork work = new OutlineDeleteWork();
        work.outlines = outs;
		doWork(work);
	}

	class OutlineDeleteWork implements Work
    {
		List<CrTemplateOutline> outlines;
		
        @Override
        public void execute(Connection conn) throws SQLException
        {            
            PreparedStatement insertStatement = null;
            try
            {
            	// One DELETE per outline, keyed by template id and outline id; an SQLException is
            	// printed and swallowed, ending the loop so outlines after the failing one stay.
            	insertStatement = conn.prepareStatement("DELETE FROM cr_template_outline where template_id = ? and outline_id = ?");
                for (CrTemplateOutline map : outlines)
                {
                	insertStatement.setString(1, map.getTemplateId());
                	insertStatement.setString(2, map.getId());
                	insertStatement.execute();
                }
                }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (insertStatement != null)
                    insertStatement.close();
            }
        }
    }		
}
