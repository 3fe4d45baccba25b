// Stand-in for system.qizx.xquery.dt.SingleMoment, a class of a library no registry serves; called members
// only. A date item.
package system.qizx.xquery.dt;

import system.qizx.api.Item;
import system.qizx.api.Node;
import system.qizx.api.util.time.Date;

public class SingleMoment implements Item {

	private final Date value;

	public SingleMoment(Date value) {
		this.value = value;
	}

	/** A date item. */
	public static SingleMoment date(Date value) {
		return new SingleMoment(value);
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
