// Stand-in for net.obsavex.xbrl.excel.template.XmtTemplate, a class of a library no registry serves; called members only.
// Plain: the template XML is kept as it was loaded and written back by save(); reading its report properties
// and mapping is the library's engine, so those properties are null and the option lists start empty.
package net.obsavex.xbrl.excel.template;

import java.io.IOException;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class XmtTemplate {
	private XdmElement root;
	private final XmtOptions options = new XmtOptions();
	private boolean modified;

	/**
	 * Keeps the template element.
	 */
	public void load(XdmElement root) {
		this.root = root;
	}

	public void load(String path) throws IOException {
		XdmDocument doc = new XdmDocument();
		doc.load(path);
		load(doc.getDocumentElement());
	}

	/**
	 * Writes the loaded template XML (nothing when none was loaded).
	 */
	public void save(String path) throws IOException {
		if (root != null)
			root.getOwnerDocument().save(path);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public XmtOptions getOptions() {
		return options;
	}

	public String getReportType() {
		return null;
	}

	public String getGuidelineDate() {
		return null;
	}

	public String getIndustry() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public String getRegulator() {
		return null;
	}

	public String getReportClass() {
		return null;
	}

	public String getReportName() {
		return null;
	}
}
