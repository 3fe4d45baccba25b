// Stand-in for system.qizx.api.XQuerySession, a class of a library no registry serves; called members only.
// Compiles XQuery expressions (Saxon-HE) against the base URI of its manager.
package system.qizx.api;

import java.util.LinkedHashMap;
import java.util.Map;

import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmQueries;

public class XQuerySession {

	private final String baseURI;

	XQuerySession(String baseURI) {
		this.baseURI = baseURI;
	}

	/** Compiles the expression; the prefixes of ctx (may be null) are declared for it. */
	public Expression compileExpression(String query, NamespaceContext ctx) throws CompilationException {
		Map<String, String> ns = new LinkedHashMap<String, String>();
		if (ctx != null) {
			for (int i = 0; i < ctx.size(); i++)
				ns.put(ctx.getPrefix(i), ctx.getNamespaceURI(i));
		}
		return new Expression(XdmQueries.compile(query, ns, baseURI));
	}
}
