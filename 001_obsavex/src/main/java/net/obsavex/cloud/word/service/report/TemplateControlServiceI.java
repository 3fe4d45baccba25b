/*
 * Declares the service for CrTemplateControl records: lookups by template id as a string map or as
 * a list, optionally narrowed to a page id, replacement of a template's controls, and saving of
 * per-control configuration values.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrTemplateControl;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface TemplateControlServiceI extends BaseServiceI<CrTemplateControl>{
	public Map<String, String> findByTemplateId(String templateId);

	/**
	 * 按照模板ID查找所有位置信息
	 *
	 * @return
	 */
	List<CrTemplateControl> getByTemplateId(String templateId);

	/**
	 * Overload that narrows the template lookup to one page.
	 */
	List<CrTemplateControl> getByTemplateId(String templateId, String pageId);
	
	public void updateTemplateControls(String templateId,List<CrTemplateControl> ctrMappings);
	public void saveXdbConfigInfo(String controlId, String tableId, String cellCode,
			String tableIdVal);
}
