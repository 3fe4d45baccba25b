// Stand-in for net.obsavex.xbrl.core.QNameConstants, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class QNameConstants {
	public static final String XBRLI = "http://www.xbrl.org/2003/instance";
	public static final String LINK = "http://www.xbrl.org/2003/linkbase";
	public static final String NONNUM = "http://www.xbrl.org/dtr/type/non-numeric";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public static final QName xbrl = IQName.get(XBRLI, "xbrl");
	public static final QName Item = IQName.get(XBRLI, "item");
	public static final QName Tuple = IQName.get(XBRLI, "tuple");
	public static final QName stringItemType = IQName.get(XBRLI, "stringItemType");
	public static final QName decimalItemType = IQName.get(XBRLI, "decimalItemType");
	public static final QName dateTimeItemType = IQName.get(XBRLI, "dateTimeItemType");
	public static final QName pure = IQName.get(XBRLI, "pure");
	public static final QName shares = IQName.get(XBRLI, "shares");
	public static final QName contextRef = IQName.get("contextRef");
	public static final QName decimals = IQName.get("decimals");
	public static final QName id = IQName.get("id");
	public static final QName numPerShareItemType = IQName.get("http://www.xbrl.org/dtr/type/numeric", "perShareItemType");
	public static final QName numPercentItemType = IQName.get("http://www.xbrl.org/dtr/type/numeric", "percentItemType");
	public static final QName schemaRef = IQName.get(LINK, "schemaRef");
	public static final QName xlinkHref = IQName.get("http://www.w3.org/1999/xlink", "href");
	public static final QName xlinkFrom = IQName.get("http://www.w3.org/1999/xlink", "from");
	public static final QName xlinkTo = IQName.get("http://www.w3.org/1999/xlink", "to");
	public static final QName xmlLang = IQName.get("http://www.w3.org/XML/1998/namespace", "lang");
	public static final QName schemaLocation = IQName.get(XSI, "schemaLocation");

	public static final QName presentationLink = IQName.get(LINK, "presentationLink");
	public static final QName labelLink = IQName.get(LINK, "labelLink");
	public static final QName calculationLink = IQName.get(LINK, "calculationLink");
	public static final QName definitionLink = IQName.get(LINK, "definitionLink");
	public static final QName label = IQName.get(LINK, "label");
	public static final QName presentationArc = IQName.get(LINK, "presentationArc");
	public static final QName labelArc = IQName.get(LINK, "labelArc");
	public static final QName definitionArc = IQName.get(LINK, "definitionArc");

	public static final QName nonnumDomainItemType = IQName.get(NONNUM, "domainItemType");
	public static final QName nonnumEscapedItemType = IQName.get(NONNUM, "escapedItemType");
}
