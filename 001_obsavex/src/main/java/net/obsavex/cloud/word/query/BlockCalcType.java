/*
 * Calculation kinds with int codes; valueOf(int) maps 1 and 2 to their constants and any other
 * code, e.g. 7, to None.
 */
package net.obsavex.cloud.word.query;

public enum BlockCalcType {

	None(0), WeightedAvg(1), ArithmeticAvg(2);

	private int _value;

	private BlockCalcType(int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}

	public static BlockCalcType valueOf(int value) {
		switch (value) {
		case 1:
			return WeightedAvg;
		case 2:
			return ArithmeticAvg;
		default:
			return None;
		}
	}
}
