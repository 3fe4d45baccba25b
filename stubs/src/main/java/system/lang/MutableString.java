// Stand-in for system.lang.MutableString, a class of a library no registry serves; called members only.
// A holder for a string out-value.
package system.lang;

public class MutableString {

	public String value;
}
