/*
 * XML document for a custom algorithm file. createElement turns known local names into typed
 * elements, so a parsed file holds calc elements, function definitions and type collections. The
 * lookups scan only the direct children of the document element, so load must run first.
 * getCustomFunctions maps the given report and fund codes to type ids, then keeps the open
 * functions that apply to them. load also fills each open function's calc element and priority
 * caches.
 */
package net.obsavex.cloud.html.calc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 自定义算法文件。
 * 
 */
public class CustomAlgorithm extends XdmDocument {

	private static final long serialVersionUID = 1L;
	private ContextTypeCollection _contextTypes;

	public CustomAlgorithm() {
	}

	@Override
	public XdmElement createElement(String prefix, String localName,
			String namespaceURI) {

		// Names are matched exactly and with case. Any other element becomes a plain XdmElement
		// and is ignored by the typed lookups.
		if ("elementTitem".equals(localName) || "element".equals(localName))
			return new CalcElement(prefix, localName, namespaceURI, this);
		if ("priority".equals(localName))
			return new CalcElementPriority(prefix, localName, namespaceURI,
					this);
		if ("function".equals(localName) || "functionTtuple".equals(localName))
			return new FunctionDefinition(prefix, localName, namespaceURI, this);
		if ("reporttype".equals(localName))
			return new ReportTypeCollection(prefix, localName, namespaceURI, this);
		if ("fundtype".equals(localName))
			return new FundTypeCollection(prefix, localName, namespaceURI, this);
		if ("contexttype".equals(localName))
			return new ContextTypeCollection(prefix, localName, namespaceURI, this);
		if ("type".equals(localName))
			return new TypeDefinition(prefix, localName, namespaceURI, this);

		return new XdmElement(prefix, localName, namespaceURI, this);
	}

	public ReportTypeCollection getReportTypes() {
		// Takes the first direct child of this kind and searches no deeper.
		for (XdmNode child = this.getDocumentElement().getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child instanceof ReportTypeCollection)
				return (ReportTypeCollection) child;
		}
		return null;
	}

	public FundTypeCollection getFundTypes() {
		for (XdmNode child = this.getDocumentElement().getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child instanceof FundTypeCollection)
				return (FundTypeCollection) child;
		}
		return null;
	}

	public TypeDefinition getContextType(String id) {
		// Only a found collection is cached. When there is none, each call scans the children
		// again.
		if (this._contextTypes == null) {
			for (XdmNode child = this.getDocumentElement().getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child instanceof ContextTypeCollection) {
					this._contextTypes = (ContextTypeCollection) child;
					break;
				}
			}
		}
		if (this._contextTypes != null)
			return this._contextTypes.getContextType(id);
		return null;
	}

	public String[] getContextPeriodRefs(String id) {
		TypeDefinition ctx = this.getContextType(id);
		// An unknown context type gives an empty array, so getContextTypeMatched returns false for
		// it.
		return ctx != null ? ctx.getPeriodRefs() : new String[0];
	}

	public boolean getContextTypeMatched(String id, String periodRef) {
		// A missing period reference becomes "", the value that TypeDefinition stores for an
		// "Empty" entry. An item with no period therefore matches a type whose periodRef is
		// "Empty|X".
		if (periodRef == null)
			periodRef = "";
		String[] array = this.getContextPeriodRefs(id);
		return ArrayUtils.contains(array, periodRef);
	}

	/**
	 * 返回可以使用的自定义函数定义。
	 * 
	 * @param reportType
	 *            报表类型。
	 * @param fundType
	 *            基金类型。
	 * @return 可以使用的自定义函数定义列表。
	 */
	public List<FunctionDefinition> getCustomFunctions(String reportType,
			String fundType) {
		List<FunctionDefinition> list = new ArrayList<FunctionDefinition>();

		String rt = reportType;
		String ft = fundType;

		// Codes are turned into ids when a collection exists. Otherwise the raw arguments are
		// compared against the functions' lists.
		ReportTypeCollection r = this.getReportTypes();
		if (r != null)
			rt = r.getReportTypeId(reportType);

		FundTypeCollection fc = this.getFundTypes();
		if (fc != null)
			ft = fc.getFundTypeId(fundType);

		for (XdmNode child = this.getDocumentElement().getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child instanceof FunctionDefinition) {
				FunctionDefinition fd = (FunctionDefinition) child;
				if (fd.isOpen() && fd.isApplyTo(rt, ft))
					list.add(fd);
			}
		}
		return list;
	}

	@Override
	public void load(String f) throws IOException {
		// After parsing, each open function's calc elements and priorities are collected, so later
		// calls use the cache.
		super.load(f);
		for (XdmNode child = this.getDocumentElement().getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child instanceof FunctionDefinition) {
				FunctionDefinition fd = (FunctionDefinition) child;
				if (fd.isOpen()) {
					fd.getCalcElements();
				}
			}
		}
	}

}
