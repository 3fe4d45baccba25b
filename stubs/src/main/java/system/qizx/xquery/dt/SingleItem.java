// Shared base (package-private, no type of the library) of the stand-ins SingleString, SingleMoment and
// SingleWrappedObject: an atomic item whose string value is its value's text ("" for none).
package system.qizx.xquery.dt;

import system.qizx.api.Item;
import system.qizx.api.Node;

abstract class SingleItem implements Item {

	private final Object value;

	SingleItem(Object value) {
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
