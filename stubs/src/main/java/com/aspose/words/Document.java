// Stand-in for com.aspose.words.Document (commercial Aspose.Words, not served by any registry); called
// members only. Plain: a document converter is an engine; this one keeps the document as loaded, and save
// gives it back unconverted (whatever the format asked for).
package com.aspose.words;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Document {

	private final byte[] content;

	/** Reads the document from the stream (left open). */
	public Document(InputStream input) throws IOException {
		// Any bytes are kept here; Aspose.Words rejects a stream it cannot parse.
		this.content = input.readAllBytes();
	}

	/** Updates field results; plain: nothing to do. */
	public void updateFields() {
	}

	/** Updates list numbers; plain: nothing to do. */
	public void updateListLabels() {
	}

	/** Writes the document; plain: the content as loaded, without conversion to saveFormat. */
	public void save(OutputStream out, int saveFormat) throws IOException {
		out.write(content);
	}
}
