// Stand-in for net.obsavex.util.JsonHelper, a class of a library no registry serves; called members only.
package net.obsavex.util;

public class JsonHelper {
}
