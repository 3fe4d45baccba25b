/*
 * Maps a report type code to its identif by testing each type child's code, then its identif.
 * Unlike the fund lookup, the name is not tested. Input that matches nothing comes back as given.
 */
package net.obsavex.cloud.html.calc;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ReportTypeCollection extends XdmElement {
	private static final long serialVersionUID = 1L;

	public ReportTypeCollection(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	public String getReportTypeId(String code) {
		for(XdmNode n = this.getFirstChild();n!=null;n=n.getNextSibling()) {
			if (n instanceof TypeDefinition){
				TypeDefinition rt = (TypeDefinition)n;
				if (StringUtils.equals(code, rt.getTypeCode()))
					return rt.getTypeId();
				if (StringUtils.equals(code, rt.getTypeId()))
					return rt.getTypeId();
			}
		}
		return code;
	}
}
