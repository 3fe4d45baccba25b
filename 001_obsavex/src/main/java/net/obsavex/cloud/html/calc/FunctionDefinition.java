/*
 * Custom function element, limited to report and fund types by comma-separated attributes. Both
 * lists are split once and cached, and a missing or empty list means no limit. getCalcElements
 * collects the open calc element children once and warms each one's priority cache.
 */
package net.obsavex.cloud.html.calc;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

public class FunctionDefinition extends CalcElementBase {

	private static final long serialVersionUID = 1L;
	private String[] _reportTypes;
	private String[] _fundTypes;
	private String _concept;
	private List<CalcElement> calcElements;

	public FunctionDefinition(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public String[] getReportTypes() {
		if (_reportTypes == null) {
			// Split on commas and cached; StringUtils.split returns null for a missing attribute,
			// which isApplyTo treats as no restriction.
			_reportTypes = StringUtils
					.split(getAttributeValue("reporttypes"), ',');
		}
		return _reportTypes;
	}

	public String getConcept() {
		if (_concept == null)
			_concept = getAttributeValue("namespace") + ":"
					+ getAttributeValue("name");
		return _concept;
	}

	public String[] getFundTypes() {
		if (_fundTypes == null) {
			_fundTypes = StringUtils.split(getAttributeValue("fundtypes"), ',');
		}
		return _fundTypes;
	}

	/**
	 * Both lists must allow the pair. For reporttypes "A,B", report type "C" gives false whatever
	 * the fund type is.
	 */
	public boolean isApplyTo(String reportType, String fundType) {
		String[] s = getReportTypes();
		if (s != null && s.length != 0) {
			if (!ArrayUtils.contains(s, reportType))
				return false;
		}

		s = getFundTypes();
		if (s != null && s.length != 0) {
			if (!ArrayUtils.contains(s, fundType))
				return false;
		}
		return true;
	}

	/**
	 * Only open CalcElement children are kept, in document order. The list is built once, so later
	 * changes to the children or their isopen flag are not seen.
	 */
	List<CalcElement> getCalcElements() {
		if (calcElements == null) {
			calcElements = new ArrayList<CalcElement>();
			for (XdmNode child = this.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child instanceof CalcElement) {
					CalcElement ce = (CalcElement) child;
					if (ce.isOpen()) {
						calcElements.add(ce);
						// 提前缓存.
						ce.getCalcPriorities();
					}
				}
			}
		}
		return calcElements;
	}
}
