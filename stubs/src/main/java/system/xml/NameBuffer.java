// Stand-in for system.xml.NameBuffer, a class of a library no registry serves; called members only.
// A set of known names that hands out one shared instance per name.
package system.xml;

public class NameBuffer extends NameTable {
}
