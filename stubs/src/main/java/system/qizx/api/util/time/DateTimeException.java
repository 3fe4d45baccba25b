// Stand-in for system.qizx.api.util.time.DateTimeException, a class of a library no registry serves; called members only.
package system.qizx.api.util.time;

public class DateTimeException {
}
