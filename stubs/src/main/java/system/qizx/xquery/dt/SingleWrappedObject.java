// Stand-in for system.qizx.xquery.dt.SingleWrappedObject, a class of a library no registry serves; called
// members only. An item that wraps any Java object.
package system.qizx.xquery.dt;

import system.qizx.api.Item;
import system.qizx.api.Node;

public class SingleWrappedObject implements Item {

	private final Object value;

	public SingleWrappedObject(Object value) {
		this.value = value;
	}

	@Override
	public String getString() {
		return value == null ? "" : value.toString();
	}

	@Override
	public Node getNode() {
		return null;
	}
}
