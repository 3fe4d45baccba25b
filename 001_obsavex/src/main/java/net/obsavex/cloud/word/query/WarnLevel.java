/*
 * Warning levels with numeric codes. valueOf(int) maps 0, 1 and 2 back to their levels and any
 * other number, including -1, to Unknown.
 */
package net.obsavex.cloud.word.query;

public enum WarnLevel {
	Unknown(-1),
	None(0),
	OK(1),
	Warning(2);
	
	private int _value;
	
	WarnLevel(int value){
		this._value=value;
	}
	public int value(){
		return this._value;
	}
	
	public static WarnLevel valueOf(int value) {
		switch (value) {
	    case 0: return None;
	    case 1: return OK;
	    case 2: return Warning;
	    default: return Unknown;
		}
	}
	
	
}
