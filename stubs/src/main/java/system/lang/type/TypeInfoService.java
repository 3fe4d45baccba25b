// Stand-in for system.lang.type.TypeInfoService, a class of a library no registry serves; called members only.
package system.lang.type;

public class TypeInfoService {
}
