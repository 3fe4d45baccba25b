// Stand-in for the maker's org.xbrl.word.utils.WordInputSource (library not served by any registry):
// an input source that may carry an already opened Word document and named properties for its reader; plain:
// nothing reads them back, so they are not kept.
package org.xbrl.word.utils;

import org.xbrl.word.tagging.WordDocument;
import org.xml.sax.InputSource;

public class WordInputSource extends InputSource {
	public void setWordDocument(WordDocument wordDocument) {
	}

	/** Sets a named property for the reader of the source (text or flag). */
	public void setProperty(String name, Object value) {
	}
}
