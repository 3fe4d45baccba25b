// Stand-in for the maker's org.xbrl.word.utils.WordInputSource (library not served by any registry):
// an input source that may carry an already opened Word document and named properties for its reader.
package org.xbrl.word.utils;

import java.util.HashMap;
import java.util.Map;

import org.xbrl.word.tagging.WordDocument;
import org.xml.sax.InputSource;

public class WordInputSource extends InputSource {
	private WordDocument wordDocument;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public void setWordDocument(WordDocument wordDocument) {
		this.wordDocument = wordDocument;
	}

	/** Sets a named property for the reader of the source (text or flag). */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
