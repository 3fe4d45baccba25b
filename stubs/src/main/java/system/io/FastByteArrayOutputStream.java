// Stand-in for system.io.FastByteArrayOutputStream, a class of a library no registry serves; called members
// only. An unsynchronized in-memory output stream whose content can be read back as a stream.
package system.io;

import java.io.OutputStream;
import java.util.Arrays;

public class FastByteArrayOutputStream extends OutputStream {

	private byte[] buf;
	private int size;

	public FastByteArrayOutputStream() {
		this(8192);
	}

	public FastByteArrayOutputStream(int initialSize) {
		buf = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int extra) {
		if (size + extra > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + extra));
	}

	@Override
	public void write(int b) {
		ensure(1);
		buf[size++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, buf, size, len);
		size += len;
	}

	/** Number of bytes written. */
	public int getSize() {
		return size;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, size);
	}

	/** A stream over the bytes written so far (sharing the buffer, not copying it). */
	public FastByteArrayInputStream getInputStream() {
		return new FastByteArrayInputStream(buf, size);
	}

	@Override
	public void close() {
		// nothing to release; the content stays readable
	}
}
