/*
 * Carries the outcome of one SmartTagging run: tag count, type code, report setting, any
 * TagException and, when requested, the saved docx as a stream. SmartTagging fills the
 * package-private fields during the run for the taggers. The package, main part, styles and
 * numbering are cleared when smartTag finishes, while the tagged and template documents stay
 * available.
 */
package net.obsavex.cloud.word.tagging;

import java.io.InputStream;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.WdNumbering;
import org.xbrl.word.tagging.WordDocument;

public class TagSummary {

	/** 已经标记的元素个数 */
	private int tagCount;

	/**
	 * Set only when the tagged package was saved; otherwise it stays null.
	 */
	InputStream docxInputStream;

	PackagePart documentPart;
	OPCPackage opcPackage;
	WordDocument stylesDocument;
	WdNumbering numbering;
	
	private String typeCode;

	/*
	 * 已经标记完的Word文档
	 */
	WordDocument activeDocument;

	/*
	 * 模板文档
	 */
	WordDocument templateDocument;

	/**
	 * Any failure of the run ends up here, because smartTag never throws.
	 */
	private net.obsavex.cloud.word.tagging.TagException tagException;

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}
	
	public int getTagCount() {
		return tagCount;
	}

	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}

	public InputStream getDocxInputStream() {
		return docxInputStream;
	}

	public WordDocument getActiveDocument() {
		return activeDocument;
	}

	public TagException getTagException() {
		return tagException;
	}

	public void setTagException(TagException tagException) {
		this.tagException = tagException;
	}

	public ReportSetting getReportSetting() {
		return reportSetting;
	}

	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
	}

	private ReportSetting reportSetting;

}
