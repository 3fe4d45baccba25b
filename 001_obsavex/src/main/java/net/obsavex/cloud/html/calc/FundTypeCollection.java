/*
 * Maps a fund type code to its identif. Each type child is tested by code, then name, then
 * identif, and the first child to match wins. Input that matches nothing comes back unchanged, so
 * callers always get a usable string.
 */
package net.obsavex.cloud.html.calc;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class FundTypeCollection extends XdmElement {

	private static final long serialVersionUID = 1L;

	public FundTypeCollection(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	public String getFundTypeId(String code) {
		for(XdmNode n = this.getFirstChild();n!=null;n=n.getNextSibling()) {
			if (n instanceof TypeDefinition){
				TypeDefinition rt = (TypeDefinition)n;
				if (StringUtils.equals(code, rt.getTypeCode()))
					return rt.getTypeId();
				if (StringUtils.equals(code, rt.getTypeName()))
					return rt.getTypeId();
				if (StringUtils.equals(code, rt.getTypeId()))
					return rt.getTypeId();
			}
		}
		return code;
	}

}
