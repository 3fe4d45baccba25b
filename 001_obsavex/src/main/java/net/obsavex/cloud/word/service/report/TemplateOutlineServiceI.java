/*
 * Declares the service for CrTemplateOutline records: a tree lookup with extra parameters, lookups
 * by template id alone or together with a page id, and bulk deletion of a list.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface TemplateOutlineServiceI extends BaseServiceI<CrTemplateOutline> {
	List<CrTemplateOutline> findByTree(String templateId, Map<String, Object> params);

	List<CrTemplateOutline> findByTemplateId(String templateId);

	List<CrTemplateOutline> findByTemplateIdAndPageId(String templateId, String pageId);

	public void delete(List<CrTemplateOutline> outlines);
}
