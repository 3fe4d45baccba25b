// Stand-in for system.message.DefaultProgressCallback, a class of a library no registry serves; called
// members only. A progress callback that ignores the reports.
package system.message;

public class DefaultProgressCallback implements ProgressCallback {

	@Override
	public void step(int count, String message, boolean error) {
	}
}
