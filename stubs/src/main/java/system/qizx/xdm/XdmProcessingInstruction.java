// Stand-in for the processing-instruction node of system.qizx.xdm (library no registry serves); kept so
// that loading and saving a document keeps its processing instructions.
package system.qizx.xdm;

import system.qizx.api.XdmNodeType;

public class XdmProcessingInstruction extends XdmValueNode {

	private static final long serialVersionUID = 1L;

	final String target;

	public XdmProcessingInstruction(XdmDocument ownerDocument, String target, String value) {
		super(ownerDocument, value);
		this.target = target;
	}

	@Override
	public XdmNodeType getNodeType() {
		return XdmNodeType.ProcessingInstruction;
	}

	@Override
	public int getNodeNature() {
		return PROCESSING_INSTRUCTION;
	}

	@Override
	public String getLocalName() {
		return target;
	}

	@Override
	void appendText(StringBuilder sb) {
		// not part of an element's text
	}

	@Override
	XdmNode copyTo(XdmDocument doc, boolean deep) {
		return new XdmProcessingInstruction(doc, target, value);
	}
}
