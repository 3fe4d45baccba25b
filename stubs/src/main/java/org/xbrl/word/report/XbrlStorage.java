// Stand-in for the maker's org.xbrl.word.report.XbrlStorage (library not served by any registry):
// the in-memory package (named entries) an instance build writes into, saved as a zip; keeps what callers put.
package org.xbrl.word.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.obsavex.xbrl.core.IXbrlDocument;

public class XbrlStorage {
	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	private final Map<String, Long> entryTimes = new LinkedHashMap<String, Long>();
	private boolean keepTime;

	protected XbrlStorage(int storageType, String baseUri) {
	}

	/** A new, empty storage whose entries are addressed below baseUri (e.g. "http://zip.local/"). */
	public static XbrlStorage createStorage(int storageType, String baseUri) {
		return new XbrlStorage(storageType, baseUri);
	}

	public void putEntry(String name, byte[] data) throws IOException {
		entries.put(name, data != null ? data : new byte[0]);
		entryTimes.put(name, System.currentTimeMillis());
	}

	/** Puts the document (an XML document or a schema), serialized, as the entry. */
	public void putEntry(String name, IXbrlDocument document) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		putEntry(name, out.toByteArray());
	}

	/** The entry's bytes as a stream, or null when there is no such entry. */
	public InputStream getEntry(String name) {
		byte[] data = entries.get(name);
		return data != null ? new ByteArrayInputStream(data) : null;
	}

	public void removeEntry(String name) throws IOException {
		entries.remove(name);
		entryTimes.remove(name);
	}

	public List<String> getEntryNames() {
		return new ArrayList<String>(entries.keySet());
	}

	/** Whether saved zip entries carry the time they were put (otherwise the time of saving). */
	public void setKeepTime(boolean keepTime) {
		this.keepTime = keepTime;
	}

	/** Writes all entries as a zip; the stream is finished but not closed. */
	public void saveZip(OutputStream out) {
		try {
			ZipOutputStream zip = new ZipOutputStream(out);
			long now = System.currentTimeMillis();
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(keepTime ? entryTimes.get(e.getKey()) : now);
				zip.putNextEntry(entry);
				zip.write(e.getValue());
				zip.closeEntry();
			}
			zip.finish();
			zip.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Same as saveZip. */
	public void save(OutputStream out) {
		saveZip(out);
	}
}
