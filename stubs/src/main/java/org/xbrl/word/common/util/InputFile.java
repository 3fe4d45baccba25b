// Stand-in for the maker's org.xbrl.word.common.util.InputFile (library not served by any registry): an input source
// (stream and system id) of a file to process; the file's title is not kept (nothing reads it back).
package org.xbrl.word.common.util;

import org.xml.sax.InputSource;

public class InputFile extends InputSource {
	public void setFileTitle(String fileTitle) {
	}
}
