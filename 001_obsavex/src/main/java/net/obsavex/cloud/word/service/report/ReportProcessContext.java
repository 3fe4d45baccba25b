/*
 * Declares the shared state of one report processing run. Typed accessors cover the report,
 * company, template, response, XBRL instance, validation result, active Word document, comparison
 * workbook, operating user, handle and server context. A key-value store holds anything else. The
 * interface itself fixes no order for setting or reading these values.
 */
package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessResponse;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.poi.ss.usermodel.Workbook;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.WordDocument;

/**
 * 
 * 报告上下文信息
 *
 */
public interface ReportProcessContext {

	// --------------成员信息----------------

	CrReport getReport();

	void setReport(CrReport r);

	CrCompany getCompany();

	void setCompany(CrCompany company);

	CrTemplate getTemplate();

	void setTemplate(CrTemplate t);

	HtmlProcessResponse getResponse();

	void setResponse(HtmlProcessResponse response);

	XbrlInstance getXbrlInstance();

	void setXbrlInstance(XbrlInstance instance);

	ValidateResult getValidateResult();

	void setValidateResult(ValidateResult vr);

	WordDocument getActiveDocument();

	void setActiveDocument(WordDocument doc);

	Workbook getCompareWorkbook();

	void setCompareWorkbook(Workbook wb);

	SystemUser getOpUser();

	void setOpUser(SystemUser value);

	/**
	 * Free-form slot for values that have no typed accessor; keys are plain strings, so writers
	 * and readers must use the same ones.
	 */
	void setData(String key, Object data);

	Object getData(String key);

	String getHandle();

	void setHandle(String value);

	ServerContext getContext();

	void setContext(ServerContext context);
}
