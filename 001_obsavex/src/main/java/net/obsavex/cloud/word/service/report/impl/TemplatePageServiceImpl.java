/*
 * Template page data access: an HQL lookup by template id and deletion of pages through a JDBC
 * work unit run by the base service's doWork.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;

import org.hibernate.jdbc.Work;
import org.springframework.stereotype.Service;

@Service("templatePageServiceI")
public class TemplatePageServiceImpl extends BaseServiceImpl<CrTemplatePage> implements TemplatePageServiceI {

	@Override
	public List<CrTemplatePage> findByTemplateId(String templateId) {
		// No ordering is applied, so pages come back in whatever order the database returns.
		String hql = "from CrTemplatePage ot where ot.templateId = :templateId";
		Map<String, Object> params = new HashMap<>();
		params.put("templateId", templateId);
		return find(hql, params);
	}

	@Override
	public void delete(List<CrTemplatePage> outs) {
		// Null or empty input does nothing.
		if (outs == null || outs.size() <= 0) return;
		
		PageDeleteWork work = new PageDeleteWork();
        work.pages = outs;
		doWork(work);
	}

	class PageDeleteWork implements Work
    {
		List<CrTemplatePage> pages;
		
        @Override
        public void execute(Connection conn) throws SQLException
        {            
            PreparedStatement insertStatement = null;
            try
            {
            	// Rows are matched on template id and page id, one execution per page; an
            	// SQLException is printed and swallowed, so pages after the failing one are not
            	// deleted, and the statement is still closed.
            	insertStatement = conn.prepareStatement("DELETE FROM cr_template_page where template_id = ? and page_id = ?");
                for (CrTemplatePage map : pages)
                {
                	insertStatement.setString(1, map.getTemplateId());
                	insertStatement.setString(2, map.getPageId());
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
