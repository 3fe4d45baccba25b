// Stand-in for system.message.ProgressCallback, a class of a library no registry serves; called members only.
package system.message;

public class ProgressCallback {
}
