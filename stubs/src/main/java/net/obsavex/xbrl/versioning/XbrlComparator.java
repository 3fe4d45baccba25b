// Stand-in for net.obsavex.xbrl.versioning.XbrlComparator, a class of a library no registry serves; called members only.
// Plain: comparing two instances is the library's engine; compare() finds no change facts and says in the
// result's error message that no comparison was made.
package net.obsavex.xbrl.versioning;

public class XbrlComparator {

	public static CompareResult compare(CompareContext context) {
		CompareResult result = new CompareResult();
		result.setErrorMessage("XbrlComparator: instance comparison is not available");
		return result;
	}
}
