/*
 * Type entry with name, identif and code attributes and a list of period references. The list is
 * split on '|', and each "Empty" becomes "", so an item with no period reference can match.
 */
package net.obsavex.cloud.html.calc;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class TypeDefinition extends XdmElement {

	private static final long serialVersionUID = 1L;
	private String[] _periodRefs;

	public TypeDefinition(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public String getTypeName() {
		return getAttributeValue("name");
	}

	public String getTypeId() {
		return getAttributeValue("identif");
	}

	public String getTypeCode() {
		return getAttributeValue("code");
	}

	public String[] getPeriodRefs() {
		if (_periodRefs == null) {
			// StringUtils.split drops empty tokens, so "a||b" gives [a, b]. The literal "Empty" is
			// the only way to list an empty period reference.
			_periodRefs = StringUtils.split(getAttributeValue("periodRef"), '|');
			for (int i = 0; i < _periodRefs.length; i++) {
				if ("Empty".equals(_periodRefs[i]))
					_periodRefs[i] = "";
			}
		}
		return _periodRefs;
	}
}
