// Stand-in for system.lang.type.TypeInfoService, a class of a library no registry serves; called members only.
// Looks up data type definitions.
package system.lang.type;

public interface TypeInfoService {

	TypeInfo getTypeInfo(String typeCode);

	TypeInfo getTypeInfoById(String typeId);

	TypeContext createTypeContext();
}
