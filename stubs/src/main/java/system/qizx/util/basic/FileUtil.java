// Stand-in for system.qizx.util.basic.FileUtil, a class of a library no registry serves; called members only.
package system.qizx.util.basic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {

	private FileUtil() {
	}

	/** The content of a file. */
	public static byte[] loadBytes(String fileName) throws IOException {
		return Files.readAllBytes(new File(fileName).toPath());
	}

	/** Copies a file (replacing the target), creating the target's folders. */
	public static void copyFile(String source, String target) throws IOException {
		File t = new File(target);
		if (t.getAbsoluteFile().getParentFile() != null)
			t.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(new File(source).toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes a file, or a folder with everything in it; false when something could not be deleted. */
	public static boolean deleteFileOrDir(File file) {
		boolean ok = true;
		File[] children = file.listFiles();
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File c : children)
				ok &= deleteFileOrDir(c);
		}
		return file.delete() && ok;
	}
}
