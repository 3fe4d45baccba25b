// Stand-in for system.lang.MutableInteger, a class of a library no registry serves; called members only.
// A changeable int (a counter or an out-value).
package system.lang;

public class MutableInteger extends Number {

	private static final long serialVersionUID = 1L;

	private int value;

	public MutableInteger() {
	}

	public MutableInteger(int value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/** Adds one; returns the new value. */
	public int increment() {
		return ++value;
	}

	/** Adds delta; returns the new value. */
	public int add(int delta) {
		value += delta;
		return value;
	}

	@Override
	public int intValue() {
		return value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
