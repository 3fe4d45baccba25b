// Stand-in for org.xbrl.word.template.XmtTemplate, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.xbrl.word.common.ServerContext;

import system.qizx.xdm.XdmElement;

/**
 * A report template: its descriptive settings, instance (DTS and contexts), select lists, OCCs and
 * application info. Plain stand-in: the template file is not parsed; load keeps the file and save
 * writes back what was loaded.
 */
public class XmtTemplate {
	private final XmtInstance instance = new XmtInstance();
	private final XmtOptions options = new XmtOptions();
	private final XmtAppInfo appInfo = new XmtAppInfo();
	private final XmtDataSource dataSource = new XmtDataSource();
	private String xdbVersionDate;
	private boolean enableNegatedLabel;
	private String reportType;
	private String reportName;
	private String reportClass;
	private String industry;
	private String regulator;
	private String guidelineDate;
	private String title;
	private String docType = "";
	private String version;
	private String reportTemplatePath;
	private String fileName;
	private byte[] content;
	private boolean dimensional;

	public static XmtTemplate fromFile(String fileName) {
		XmtTemplate template = new XmtTemplate();
		template.load(fileName);
		return template;
	}

	/** Keeps the file name and, when the file exists, its bytes. */
	public void load(String fileName) {
		this.fileName = fileName;
		File file = new File(fileName);
		if (file.isFile()) {
			try {
				this.content = Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Keeps the bytes of the document that holds root. */
	public void load(XdmElement root) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			root.getOwnerDocument().save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		this.content = out.toByteArray();
	}

	/** Writes back the bytes loaded; nothing when nothing was loaded. */
	public void save(OutputStream out) {
		if (this.content == null)
			return;
		try {
			out.write(this.content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void save(String fileName) {
		if (this.content == null)
			return;
		try {
			File file = new File(fileName);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.write(file.toPath(), this.content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The file the template was loaded from, else its report template path. */
	public String getTemplateFullPath(ServerContext context) {
		return this.fileName != null ? this.fileName : this.reportTemplatePath;
	}

	public XmtInstance getInstance() {
		return this.instance;
	}

	public XmtOptions getOptions() {
		return this.options;
	}

	public XmtAppInfo getAppInfo() {
		return this.appInfo;
	}

	public XmtDataSource getDataSource() {
		return this.dataSource;
	}

	/** The value of the user-defined item whose XPath is the name given; null when there is none. */
	public String getUserDefinedBindValue(String name) {
		for (XmtUserDefinedItem item : this.appInfo.getUserDefinedItems().getItems()) {
			if (name != null && name.equals(item.XPath))
				return item.Value;
		}
		return null;
	}

	public String getXdbVersionDate() {
		return this.xdbVersionDate;
	}

	public boolean isEnableNegatedLabel() {
		return this.enableNegatedLabel;
	}

	/** The OCC of the instance contexts with that id; null when there is none. */
	public XmtOcc getOcc(String id) {
		for (XmtOcc occ : this.instance.getContexts().getOccs()) {
			if (id != null && id.equals(occ.id))
				return occ;
		}
		return null;
	}

	/** The named date of the instance contexts; null when there is none. */
	public XmtPeriodDate getPeriodDate(String name) {
		return this.instance.getContexts().getConfigDate(name);
	}

	/** The start date of the named period (none for an instant); null when unknown. */
	public String getPeriodStartDate(String periodRef, XmtDateCache dates) {
		XmtPeriod p = this.instance.getContexts().getPeriod(periodRef);
		return p != null && p.instant == null ? dateValue(p.startDate, dates) : null;
	}

	/** The end date (or instant) of the named period; null when unknown. */
	public String getPeriodEndDate(String periodRef, XmtDateCache dates) {
		XmtPeriod p = this.instance.getContexts().getPeriod(periodRef);
		if (p == null)
			return null;
		return dateValue(p.instant != null ? p.instant : p.endDate, dates);
	}

	private String dateValue(String name, XmtDateCache dates) {
		if (name == null)
			return null;
		String v = dates != null ? dates.getDate(name) : null;
		return v != null ? v : this.instance.getContexts().getPeriodDate(name);
	}

	/** Plain stand-in: no date is calculated. */
	public void calculateDates(XmtDateCache dateCache) {
	}

	/** Plain stand-in: no date is calculated. */
	public void calculateDates() {
	}

	public String getReportType() {
		return this.reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportName() {
		return this.reportName;
	}

	public String getReportClass() {
		return this.reportClass;
	}

	public String getIndustry() {
		return this.industry;
	}

	public String getRegulator() {
		return this.regulator;
	}

	public String getGuidelineDate() {
		return this.guidelineDate;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDocType() {
		return this.docType;
	}

	public String getVersion() {
		return this.version;
	}

	public String getReportTemplatePath() {
		return this.reportTemplatePath;
	}

	public void setReportTemplatePath(String reportTemplatePath) {
		this.reportTemplatePath = reportTemplatePath;
	}

	public boolean isDimensional() {
		return this.dimensional;
	}

	public void setDimensional(boolean dimensional) {
		this.dimensional = dimensional;
	}
}
