// Stand-in for system.io.Path, a class of a library no registry serves; called members only.
package system.io;

import java.io.File;

public final class Path {

	private Path() {
	}

	/**
	 * Joins two path parts with one separator; a null or empty part gives the other, and an absolute
	 * second part is returned as it is.
	 */
	public static String combine(String path1, String path2) {
		if (path2 == null || path2.length() == 0)
			return path1;
		if (path1 == null || path1.length() == 0 || new File(path2).isAbsolute() || path2.startsWith("/")
				|| path2.startsWith("\\"))
			return path2;
		char last = path1.charAt(path1.length() - 1);
		if (last == '/' || last == '\\')
			return path1 + path2;
		return path1 + File.separator + path2;
	}
}
