// Stand-in for system.io.compression.ZipStream, a class of a library no registry serves; called members only.
// A zip archive held in memory (java.util.zip): read from bytes, a stream or a file; entries read and
// replaced by name; written back as bytes or to a file.
package system.io.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import system.io.IOHelper;

public class ZipStream {

	/** System-id prefix of a document read from memory rather than from a file. */
	public static final String FILE_DOMAIN = "file:///";

	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	private Charset charset = StandardCharsets.UTF_8;

	public ZipStream() {
	}

	public ZipStream(InputStream in) throws IOException {
		this(in, null);
	}

	/** Reads all entries of the stream (left open); charset is the encoding of entry names (UTF-8 when null). */
	public ZipStream(InputStream in, String charset) throws IOException {
		if (charset != null)
			this.charset = Charset.forName(charset);
		read(in);
	}

	public ZipStream(byte[] data) {
		this(data, null);
	}

	/** Reads all entries of the zip bytes; a malformed archive is thrown as UncheckedIOException. */
	public ZipStream(byte[] data, String charset) {
		if (charset != null)
			this.charset = Charset.forName(charset);
		try {
			read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads the zip file. */
	public ZipStream(String fileName) throws IOException {
		read(new ByteArrayInputStream(Files.readAllBytes(new File(fileName).toPath())));
	}

	private void read(InputStream in) throws IOException {
		java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(in, charset);
		ZipEntry e;
		while ((e = zin.getNextEntry()) != null) {
			if (!e.isDirectory())
				entries.put(e.getName().replace('\\', '/'), zin.readAllBytes());
			zin.closeEntry();
		}
	}

	/** Entry names (files only), in archive order. */
	public Collection<String> getEntries() {
		return new ArrayList<String>(entries.keySet());
	}

	/** A stream over the entry's content; null when there is no such entry. */
	public InputStream getEntry(String name) {
		byte[] b = entries.get(name == null ? null : name.replace('\\', '/'));
		return b == null ? null : new ByteArrayInputStream(b);
	}

	/** Adds or replaces an entry. */
	public void putEntry(String name, byte[] content) {
		entries.put(name.replace('\\', '/'), content);
	}

	/** Adds or replaces an entry with the content of a stream (read and closed). */
	public void putEntry(String name, InputStream content) throws IOException {
		putEntry(name, IOHelper.toBytes(content));
	}

	/** Adds or replaces an entry with the content of a file. */
	public void putFile(String name, String fileName) throws IOException {
		putEntry(name, Files.readAllBytes(new File(fileName).toPath()));
	}

	/** Adds or replaces entries; each content stream is read and closed. */
	public void putEntries(List<FlatEntry> list) throws IOException {
		for (FlatEntry e : list)
			putEntry(e.getName(), IOHelper.toBytes(e.getContent()));
	}

	/** The archive as zip bytes. */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public void save(OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out, charset);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			zout.putNextEntry(new ZipEntry(e.getKey()));
			zout.write(e.getValue());
			zout.closeEntry();
		}
		zout.finish();
	}

	/** Writes the archive to a file (replacing it). */
	public void save(String fileName) throws IOException {
		IOHelper.saveAsFile(toByteArray(), fileName);
	}

	/** Drops the entries held in memory. */
	public void close() throws IOException {
		entries.clear();
	}
}
