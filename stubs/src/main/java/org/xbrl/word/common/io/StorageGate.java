// Stand-in for the maker's org.xbrl.word.common.io.StorageGate (library not served by any registry): the server's file
// store, files under a home folder (the report home); relative names are resolved against it.
package org.xbrl.word.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;
import org.xbrl.eureka.dto.ResponseContext;

public class StorageGate {
	private final String home;

	public StorageGate(String home) {
		this.home = home;
	}

	/**
	 * Joins a folder and a sub path with the folder's separator ('\\' when the folder has only backslashes, else
	 * '/'), e.g. ("/a", "b.xml") gives "/a/b.xml" and ("c:\\d", "b.xml") gives "c:\\d\\b.xml". An empty folder gives
	 * the sub path, an empty sub path the folder.
	 */
	public static String makePath(String folder, String subPath) {
		if (folder == null || folder.length() == 0)
			return subPath;
		if (subPath == null || subPath.length() == 0)
			return folder;
		char sep = folder.indexOf('/') == -1 && folder.indexOf('\\') != -1 ? '\\' : '/';
		boolean folderEnds = folder.endsWith("/") || folder.endsWith("\\");
		boolean subStarts = subPath.startsWith("/") || subPath.startsWith("\\");
		if (folderEnds && subStarts)
			return folder + subPath.substring(1);
		if (folderEnds || subStarts)
			return folder + subPath;
		return folder + sep + subPath;
	}

	/** An absolute name as it is; a relative one, or one starting with $SSE_REPORT_HOME, under the home folder. */
	public String getAbsolutePath(String fileName) {
		if (fileName == null)
			return null;
		if (fileName.startsWith("$SSE_REPORT_HOME"))
			return makePath(home, fileName.substring("$SSE_REPORT_HOME".length()));
		if (home == null || home.length() == 0 || new File(fileName).isAbsolute())
			return fileName;
		return makePath(home, fileName);
	}

	/**
	 * Opens a stored file. A size above 0 and a non-empty MD5 (hex) are checked against the file: a difference
	 * throws FileChangedException; a missing file throws FileNotFoundException.
	 */
	public InputStream getInputStream(String fileName, int size, String md5) throws IOException {
		File file = new File(getAbsolutePath(fileName));
		if (!file.isFile())
			throw new FileNotFoundException(fileName);
		if (size > 0 && file.length() != size)
			throw new FileChangedException(fileName + ": size " + file.length() + ", expected " + size);
		if (md5 != null && md5.length() > 0) {
			String actual;
			InputStream in = new FileInputStream(file);
			try {
				actual = DigestUtils.md5Hex(in);
			} finally {
				in.close();
			}
			if (!actual.equalsIgnoreCase(md5))
				throw new FileChangedException(fileName + ": MD5 differs");
		}
		return new FileInputStream(file);
	}

	/** Opens a stored file; here every file is local, so only the name, size and MD5 are used. */
	public InputStream getInputStream(String fileName, String fileId, int size, String md5, String userId,
			String source, boolean local) throws IOException {
		return getInputStream(fileName, size, md5);
	}

	/** Writes the stream to the file (folders are created), replacing an existing file. */
	public void save(String fileName, InputStream in) throws IOException {
		File file = new File(getAbsolutePath(fileName));
		File folder = file.getParentFile();
		if (folder != null)
			folder.mkdirs();
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes the file like save(String, InputStream); files stay local, so nothing is uploaded or put in rc. */
	public void save(String fileName, InputStream in, ResponseContext rc) throws IOException {
		save(fileName, in);
	}
}
