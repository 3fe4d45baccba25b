// Stand-in for the maker's org.xbrl.word.common.io.FileChangedException (library not served by any registry): a
// stored file no longer has the size or checksum the request gave.
package org.xbrl.word.common.io;

import java.io.IOException;

public class FileChangedException extends IOException {
	private static final long serialVersionUID = 1L;

	public FileChangedException(String message) {
		super(message);
	}
}
