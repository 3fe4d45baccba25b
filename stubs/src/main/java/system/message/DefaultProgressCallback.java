// Stand-in for system.message.DefaultProgressCallback, a class of a library no registry serves; called members only.
package system.message;

public class DefaultProgressCallback {
}
