/*
 * Holds the state of one report processing task behind the ReportProcessContext interface, mostly
 * through plain accessors. Extra values go into a key/value map that is created on first use.
 * Every field except context is package-private, so classes in this package can also read and
 * write them directly without the setters.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ReportProcessContext;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.poi.ss.usermodel.Workbook;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.WordDocument;

public class ReportContext implements ReportProcessContext {
	CrReport report;
	CrCompany company;
	CrTemplate template;
	// 处理返回信息
	HtmlProcessResponse response;
	// XBRL实例
	XbrlInstance xbrlInstance;
	// 校验结果
	ValidateResult validateResult;
	WordDocument activeDocument;
	// 比较用的Excel工作簿
	Workbook compareWorkbook;
	// 操作用户
	SystemUser opUser;
	// 上下文附加数据
	Map<String, Object> data;
	// 任务处理句柄
	String handle;

	/**
	 * The only private field; it is reachable only through getContext and setContext.
	 */
	private ServerContext context;

	@Override
	public CrReport getReport() {
		return report;
	}

	@Override
	public void setReport(CrReport report) {
		this.report = report;
	}

	@Override
	public CrCompany getCompany() {
		return company;
	}

	@Override
	public void setCompany(CrCompany company) {
		this.company = company;
	}

	@Override
	public CrTemplate getTemplate() {
		return template;
	}

	@Override
	public void setTemplate(CrTemplate template) {
		this.template = template;
	}

	@Override
	public HtmlProcessResponse getResponse() {
		return response;
	}

	@Override
	public void setResponse(HtmlProcessResponse response) {
		this.response = response;
	}

	@Override
	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	@Override
	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
	}

	@Override
	public ValidateResult getValidateResult() {
		return validateResult;
	}

	@Override
	public void setValidateResult(ValidateResult validateResult) {
		this.validateResult = validateResult;
	}

	@Override
	public WordDocument getActiveDocument() {
		return activeDocument;
	}

	@Override
	public void setActiveDocument(WordDocument activeDocument) {
		this.activeDocument = activeDocument;
	}

	@Override
	public Workbook getCompareWorkbook() {
		return compareWorkbook;
	}

	@Override
	public void setCompareWorkbook(Workbook compareWorkbook) {
		this.compareWorkbook = compareWorkbook;
	}

	@Override
	public SystemUser getOpUser() {
		return opUser;
	}

	@Override
	public void setOpUser(SystemUser opUser) {
		this.opUser = opUser;
	}

	/**
	 * A null key is ignored, and a null value removes the key, so the map never stores null
	 * values. The map is created only on the first non-null put.
	 */
	@Override
	public void setData(String key, Object data) {
		if (key == null) {
			return;
		}
		if (data == null) {
			if (this.data != null) {
				this.data.remove(key);
			}
			return;
		}
		if (this.data == null) {
			this.data = new HashMap<>();
		}
		this.data.put(key, data);
	}

	/**
	 * Returns null for a null key, for an absent key, or when nothing has been stored yet.
	 */
	@Override
	public Object getData(String key) {
		if (key == null || data == null) {
			return null;
		}
		return this.data.get(key);
	}

	@Override
	public String getHandle() {
		return handle;
	}

	@Override
	public void setHandle(String handle) {
		this.handle = handle;
	}

	@Override
	public ServerContext getContext() {
		return context;
	}

	@Override
	public void setContext(ServerContext context) {
		this.context = context;
	}
}
