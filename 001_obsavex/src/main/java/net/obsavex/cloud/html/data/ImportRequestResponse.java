/*
 * Carries an import request and its result through one object, which serves as both Request and
 * Response. It holds the caller's inputs (page id, override flag, uploaded file, company, report
 * and template type code) together with the outputs (the document mapping, the XBRL instance, a
 * result map and, optionally, the original input document with its cell mappings). The
 * JSON-ignored getters keep workbook objects and cell maps out of serialized responses.
 */
package net.obsavex.cloud.html.data;

import java.util.Map;

import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

import org.apache.poi.ss.usermodel.Cell;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.web.multipart.MultipartFile;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.template.mapping.DocumentMapping;

public class ImportRequestResponse implements Request, Response {
	private DocumentMapping mapping;
	private XbrlInstance instance;
	private boolean initLevel2;
	private Map<String, Object> result;
	/** 生成标准导入模板 */
	private boolean importTemplate;
	/** 模版Id */
	private String typeCode;
	/**
	 * Identifies the page the import targets; it is passed along with the override flag.
	 */
	private String pageId;
	/**
	 * When true, the import may replace existing values instead of merging with them.
	 */
	private boolean override;
	/**
	 * The uploaded Office file, read through its getter and setter.
	 */
	MultipartFile officeFile;
	private CrCompany company;
	private CrReport report;
	/** 导入时，保存原始的文件对象。比如Excel文件，会保存Workbook对象 */
	private boolean keepInputDocument;
	/**
	 * Holds the original parsed input, such as a Workbook, when keepInputDocument is set.
	 */
	private Object inputDocument;

	/**
	 * 单元格与模板信息的对应关系
	 */
	private Map<Cell, IMapInfo> mappedCells;

	/**
	 * Always reports an ImportFile process, whatever the field values.
	 */
	public ProcessType getProcessType() {
		return ProcessType.ImportFile;
	}

	public DocumentMapping getMapping() {
		return mapping;
	}

	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	public XbrlInstance getInstance() {
		return instance;
	}

	public void setInstance(XbrlInstance instance) {
		this.instance = instance;
	}

	public boolean isInitLevel2() {
		return initLevel2;
	}

	public void setInitLevel2(boolean initLevel2) {
		this.initLevel2 = initLevel2;
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public boolean isImportTemplate() {
		return importTemplate;
	}

	public void setImportTemplate(boolean importTemplate) {
		this.importTemplate = importTemplate;
	}

	public void setResult(Map<String, Object> result) {
		this.result = result;
	}

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public String getPageId() {
		return pageId;
	}

	public MultipartFile getOfficeFile() {
		return officeFile;
	}

	public void setOfficeFile(MultipartFile officeFile) {
		this.officeFile = officeFile;
	}

	public CrCompany getCompany() {
		return company;
	}

	public void setCompany(CrCompany company) {
		this.company = company;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public CrReport getReport() {
		return report;
	}

	public void setReport(CrReport report) {
		this.report = report;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * Ignored by Jackson so the raw input object is never written into a JSON response.
	 */
	@JsonIgnore
	public Object getInputDocument() {
		return inputDocument;
	}

	public void setInputDocument(Object inputDocument) {
		this.inputDocument = inputDocument;
	}

	@JsonIgnore
	public boolean isKeepInputDocument() {
		return keepInputDocument;
	}

	public void setKeepInputDocument(boolean keepInputDocument) {
		this.keepInputDocument = keepInputDocument;
	}

	/**
	 * Cell keys are POI objects, so the map is left out of JSON output.
	 */
	@JsonIgnore
	public Map<Cell, IMapInfo> getMappedCells() {
		return mappedCells;
	}

	public void setMappedCells(Map<Cell, IMapInfo> mappedCells) {
		this.mappedCells = mappedCells;
	}
	
}
