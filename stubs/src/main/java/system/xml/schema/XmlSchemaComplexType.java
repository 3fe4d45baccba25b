// Stand-in for system.xml.schema.XmlSchemaComplexType, a class of a library no registry serves; called
// members only. A complex type: content model and attributes (a particle is taken, not kept).
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

public class XmlSchemaComplexType extends XmlSchemaType {

	private XmlSchemaContentModel contentModel;
	private final List<XmlSchemaObject> attributes = new ArrayList<XmlSchemaObject>();

	/** A type of schema; topLevel for a named global type, false for an anonymous one. */
	public XmlSchemaComplexType(XmlSchema schema, boolean topLevel) {
	}

	public XmlSchemaContentModel getContentModel() {
		return contentModel;
	}

	public void setParticle(XmlSchemaParticle particle) {
	}

	/** Attributes and attribute group references (live list). */
	public List<XmlSchemaObject> getAttributes() {
		return attributes;
	}
}
