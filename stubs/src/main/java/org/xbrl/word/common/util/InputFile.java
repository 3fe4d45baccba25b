// Stand-in for the maker's org.xbrl.word.common.util.InputFile (library not served by any registry): an input source
// (stream and system id) of a file to process, with the file's title.
package org.xbrl.word.common.util;

import org.xml.sax.InputSource;

public class InputFile extends InputSource {
	private String fileTitle;

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}
}
