// Stand-in for system.lang.type.TypeException, a class of a library no registry serves; called members only.
// A value does not fit its data type.
package system.lang.type;

public class TypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public TypeException(String message) {
		super(message);
	}
}
