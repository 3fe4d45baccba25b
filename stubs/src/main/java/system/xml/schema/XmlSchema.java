// Stand-in for system.xml.schema.XmlSchema, a class of a library no registry serves; called members only.
package system.xml.schema;

public class XmlSchema {
}
