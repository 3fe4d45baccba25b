/*
 * Declares lookup of CrTemplatePage records by template id and bulk deletion of a list of pages.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface TemplatePageServiceI extends BaseServiceI<CrTemplatePage> {

	List<CrTemplatePage> findByTemplateId(String templateId);

	void delete(List<CrTemplatePage> pages);

}
