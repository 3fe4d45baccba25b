// Stand-in for system.qizx.xquery.dt.SingleString, a class of a library no registry serves; called members
// only. A string item.
package system.qizx.xquery.dt;

public class SingleString extends SingleItem {

	public SingleString(String value) {
		super(value);
	}
}
