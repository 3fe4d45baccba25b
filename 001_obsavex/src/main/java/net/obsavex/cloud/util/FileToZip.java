package net.obsavex.cloud.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs directories into zip files.
 */
public class FileToZip {

	/**
	 * Packs the files of sourceDir into zipDir/zipFileName (an existing zip of that name is
	 * replaced). With keepDirStructure the files of subdirectories are stored under their relative
	 * paths (empty directories included); without it only the files directly in sourceDir are
	 * stored, at the root of the zip. A missing sourceDir throws IOException.
	 */
	public static void fileDirToZip(String sourceDir, String zipDir, String zipFileName, boolean keepDirStructure)
			throws IOException {
		File source = new File(sourceDir);
		if (!source.isDirectory()) {
			throw new IOException("not a directory: " + sourceDir);
		}
		File zipFolder = new File(zipDir);
		if (!zipFolder.exists()) {
			// If the directories cannot be made, the FileOutputStream below throws.
			zipFolder.mkdirs();
		}
		File zipFile = new File(zipFolder, zipFileName);
		// Resources close in reverse order, so the zip writes its directory before the file stream
		// closes.
		try (OutputStream out = new FileOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
			// The canonical zip file is passed down so that a zip written inside sourceDir is not
			// packed into itself.
			addDirectory(zip, source, "", keepDirStructure, zipFile.getCanonicalFile());
		}
	}

	private static void addDirectory(ZipOutputStream zip, File dir, String prefix, boolean keepDirStructure,
			File zipFile) throws IOException {
		File[] children = dir.listFiles();
		// Null when the directory cannot be read; its contents are then left out without error.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				// Without keepDirStructure, subdirectories and all their contents are skipped.
				if (keepDirStructure) {
					// Entry names use "/", and the trailing "/" makes this a directory entry.
					String name = prefix + child.getName() + "/";
					zip.putNextEntry(new ZipEntry(name));
					zip.closeEntry();
					addDirectory(zip, child, name, true, zipFile);
				}
			} else if (!child.getCanonicalFile().equals(zipFile)) {
				zip.putNextEntry(new ZipEntry(prefix + child.getName()));
				Files.copy(child.toPath(), zip);
				zip.closeEntry();
			}
		}
	}
}
