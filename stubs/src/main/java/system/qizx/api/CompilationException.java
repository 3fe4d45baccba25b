// Stand-in for system.qizx.api.CompilationException, a class of a library no registry serves; called members only.
package system.qizx.api;

public class CompilationException {
}
