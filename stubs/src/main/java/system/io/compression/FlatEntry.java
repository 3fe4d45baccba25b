// Stand-in for system.io.compression.FlatEntry, a class of a library no registry serves; called members only.
// A zip entry to be written: its name and a stream of its content.
package system.io.compression;

import java.io.InputStream;

public class FlatEntry {

	private final String name;
	private final InputStream content;

	public FlatEntry(String name, InputStream content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public InputStream getContent() {
		return content;
	}
}
