// Stand-in for system.io.compression.ZipInputStream, a class of a library no registry serves; called members
// only. A zip input stream (java.util.zip) that can extract all its entries into a folder.
package system.io.compression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;

public class ZipInputStream extends java.util.zip.ZipInputStream {

	/** charset is the encoding of entry names. */
	public ZipInputStream(InputStream in, String charset) {
		super(in, Charset.forName(charset));
	}

	/** Writes every remaining entry under the folder (created when missing); names leaving the folder are refused. */
	public void extractTo(String folder) throws IOException {
		File root = new File(folder).getCanonicalFile();
		root.mkdirs();
		ZipEntry e;
		while ((e = getNextEntry()) != null) {
			File f = new File(root, e.getName().replace('\\', '/')).getCanonicalFile();
			if (!f.toPath().startsWith(root.toPath()))
				throw new IOException("zip entry outside the target folder: " + e.getName());
			if (e.isDirectory()) {
				f.mkdirs();
			} else {
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					transferTo(out);
				}
			}
			closeEntry();
		}
	}
}
