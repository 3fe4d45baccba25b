// Stand-in for system.qizx.xquery.ResultSequence, a class of a library no registry serves; called members only.
package system.qizx.xquery;

public class ResultSequence {
}
