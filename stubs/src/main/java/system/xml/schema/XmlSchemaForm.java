// Stand-in for system.xml.schema.XmlSchemaForm, a class of a library no registry serves; called members only.
package system.xml.schema;

public enum XmlSchemaForm {
	NONE, QUALIFIED, UNQUALIFIED
}
