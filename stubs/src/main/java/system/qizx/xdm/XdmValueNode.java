// Shared base (package-private, no type of the library) of the stand-ins XdmText, XdmComment and
// XdmProcessingInstruction: a node whose text is its own value.
package system.qizx.xdm;

abstract class XdmValueNode extends XdmNode {

	private static final long serialVersionUID = 1L;

	String value;

	XdmValueNode(XdmDocument ownerDocument, String value) {
		super(ownerDocument);
		this.value = value == null ? "" : value;
	}

	@Override
	public String getInnerText() {
		return value;
	}
}
