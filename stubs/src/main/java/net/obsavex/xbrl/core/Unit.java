// Stand-in for net.obsavex.xbrl.core.Unit, a class of a library no registry serves; called members only.
// The xbrli:unit element: measures directly inside it, or inside divide/unitNumerator and unitDenominator.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.xbrl.word.utils.XdmHelper;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class Unit extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Unit(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public void setId(String id) {
		setAttribute("id", id);
	}

	/**
	 * The measures (prefixed names resolved in scope) of the measure children of parent.
	 */
	private static QName[] measures(XdmElement parent) {
		List<QName> list = new ArrayList<QName>();
		if (parent != null) {
			for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof XdmElement && "measure".equals(n.getLocalName())) {
					XdmElement m = (XdmElement) n;
					String text = m.getInnerText().trim();
					int colon = text.indexOf(':');
					String ns = m.getNamespaceOfPrefix(colon < 0 ? "" : text.substring(0, colon));
					list.add(IQName.get(ns == null ? "" : ns, text.substring(colon + 1)));
				}
			}
		}
		return list.toArray(new QName[list.size()]);
	}

	public QName[] getNumeratorMeasures() {
		XdmElement divide = XdmHelper.element(this, "divide");
		return divide == null ? measures(this) : measures(XdmHelper.element(divide, "unitNumerator"));
	}

	/**
	 * Empty when the unit is not a division.
	 */
	public QName[] getDenominatorMeasures() {
		XdmElement divide = XdmHelper.element(this, "divide");
		return divide == null ? new QName[0] : measures(XdmHelper.element(divide, "unitDenominator"));
	}

	private static boolean sameMeasures(QName[] a, QName[] b) {
		Comparator<QName> order = Comparator.comparing(QName::toString);
		QName[] x = a.clone();
		QName[] y = b.clone();
		Arrays.sort(x, order);
		Arrays.sort(y, order);
		return Arrays.equals(x, y);
	}

	/**
	 * Same numerator and denominator measures (in any order).
	 */
	public boolean SEqual(Unit other) {
		return other != null && sameMeasures(getNumeratorMeasures(), other.getNumeratorMeasures())
				&& sameMeasures(getDenominatorMeasures(), other.getDenominatorMeasures());
	}

	/**
	 * As SEqual.
	 */
	public boolean isMatch(Unit other) {
		return SEqual(other);
	}
}
