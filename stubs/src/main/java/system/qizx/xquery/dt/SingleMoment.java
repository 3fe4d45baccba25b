// Stand-in for system.qizx.xquery.dt.SingleMoment, a class of a library no registry serves; called members only.
package system.qizx.xquery.dt;

public class SingleMoment {
}
