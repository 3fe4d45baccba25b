// Stand-in for system.xmlmind.util.FileUtil, a class of a library no registry serves; called members only.
package system.xmlmind.util;

import java.io.File;

public final class FileUtil {

	private FileUtil() {
	}

	/** Deletes a file, or a folder with everything in it; false when something could not be deleted. */
	public static boolean deleteFileOrDir(File file) {
		return system.qizx.util.basic.FileUtil.deleteFileOrDir(file);
	}
}
