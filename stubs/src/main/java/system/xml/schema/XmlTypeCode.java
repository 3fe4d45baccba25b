// Stand-in for system.xml.schema.XmlTypeCode, a class of a library no registry serves; called members only.
package system.xml.schema;

public class XmlTypeCode {
}
