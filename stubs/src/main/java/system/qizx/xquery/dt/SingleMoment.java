// Stand-in for system.qizx.xquery.dt.SingleMoment, a class of a library no registry serves; called members
// only. A date item.
package system.qizx.xquery.dt;

import system.qizx.api.util.time.Date;

public class SingleMoment extends SingleItem {

	public SingleMoment(Date value) {
		super(value);
	}

	/** A date item. */
	public static SingleMoment date(Date value) {
		return new SingleMoment(value);
	}
}
