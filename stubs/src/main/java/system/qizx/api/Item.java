// Stand-in for system.qizx.api.Item, a class of a library no registry serves (used by ItemSequence and
// the xquery.dt values): one item of a sequence, a node or an atomic value.
package system.qizx.api;

public interface Item {

	/** The string value of the item. */
	String getString();

	/** The node, or null for an atomic value. */
	Node getNode();
}
