// Stand-in for system.xml.NameTable, a class of a library no registry serves; called members only.
package system.xml;

public class NameTable {
}
