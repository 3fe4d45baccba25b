// Stand-in for system.qizx.xquery.dt.Atomizer, a class of a library no registry serves; called members
// only. The atomic value of a node: documents are not schema-validated here, so it is the untyped text.
package system.qizx.xquery.dt;

import system.qizx.api.EvaluationException;
import system.qizx.xdm.XdmNode;

public final class Atomizer {

	private Atomizer() {
	}

	public static Object toAtomValue(XdmNode node) throws EvaluationException {
		return node == null ? null : node.getStringValue();
	}
}
