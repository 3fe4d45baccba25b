// Stand-in for system.qizx.xquery.dt.SingleWrappedObject, a class of a library no registry serves; called
// members only. An item that wraps any Java object.
package system.qizx.xquery.dt;

public class SingleWrappedObject extends SingleItem {

	public SingleWrappedObject(Object value) {
		super(value);
	}
}
