// Stand-in for system.io.IOHelper, a class of a library no registry serves; called members only.
// File and stream helpers over java.io/java.nio.
package system.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class IOHelper {

	private IOHelper() {
	}

	/** Writes the bytes to the file (replacing it), creating missing folders. */
	public static void saveAsFile(byte[] bytes, String fileName) throws IOException {
		try (OutputStream out = openForWrite(fileName)) {
			out.write(bytes);
		}
	}

	/** Copies the stream to the file (replacing it), creating missing folders; the stream is closed. */
	public static void saveAsFile(InputStream in, String fileName) throws IOException {
		try (InputStream input = in; OutputStream out = openForWrite(fileName)) {
			input.transferTo(out);
		}
	}

	private static OutputStream openForWrite(String fileName) throws IOException {
		File f = new File(fileName);
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		return new FileOutputStream(f);
	}

	/** Reads the stream to its end and closes it; a read failure is thrown as UncheckedIOException. */
	public static byte[] toBytes(InputStream in) {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			input.transferTo(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The stream's text, UTF-8 unless a byte order mark says otherwise; the stream is closed. */
	public static String toString(InputStream in) {
		return decode(toBytes(in), StandardCharsets.UTF_8);
	}

	/** A stream over the file; a missing file is thrown as UncheckedIOException. */
	public static InputStream toInputStream(File file) {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The file's text, UTF-8 unless a byte order mark says otherwise. */
	public static String readAll(String fileName) {
		return readAll(fileName, "UTF-8");
	}

	/** The file's text in the given encoding (a byte order mark wins); a read failure is thrown as UncheckedIOException. */
	public static String readAll(String fileName, String encoding) {
		try {
			return decode(Files.readAllBytes(new File(fileName).toPath()), Charset.forName(encoding));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The file's text as UTF-8 (a leading byte order mark is dropped). */
	public static String readAllUtf8(String fileName) {
		return readAll(fileName, "UTF-8");
	}

	private static String decode(byte[] b, Charset charset) {
		if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
			return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
		if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF)
			return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
		if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE)
			return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
		return new String(b, charset);
	}

	/** The last part of a path or URL (after the last / or \). */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(i + 1);
	}

	/** getFileName without its extension (the part from the last dot). */
	public static String getFileNameNoExtension(String path) {
		String name = getFileName(path);
		if (name == null)
			return null;
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
