// Stand-in for system.lang.GenericMutable, a class of a library no registry serves; called members only.
// A holder for an out-value.
package system.lang;

public class GenericMutable<T> {

	public T value;

	public GenericMutable() {
	}

	public GenericMutable(T value) {
		this.value = value;
	}
}
