// Stand-in for system.qizx.util.basic.PathUtil, a class of a library no registry serves; called members only.
package system.qizx.util.basic;

import system.io.Path;

public final class PathUtil {

	private PathUtil() {
	}

	/** The path of name inside dir (one separator between them). */
	public static String makePath(String dir, String name) {
		return Path.combine(dir, name);
	}
}
