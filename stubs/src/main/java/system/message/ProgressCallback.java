// Stand-in for system.message.ProgressCallback, a class of a library no registry serves; called members only.
// Receives progress reports of a long task.
package system.message;

public interface ProgressCallback {

	/** Reports progress: a step count (0 for a message only), a message, whether the step is an error. */
	void step(int count, String message, boolean error);
}
