// Stand-in for system.security.Sm2Utils, a class of a library no registry serves; called members only.
package system.security;

public class Sm2Utils {
}
