// Stand-in for system.lang.type.TypeContext, a class of a library no registry serves; called members only.
package system.lang.type;

public class TypeContext {
}
