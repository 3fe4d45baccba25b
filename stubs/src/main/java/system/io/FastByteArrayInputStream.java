// Stand-in for system.io.FastByteArrayInputStream, a class of a library no registry serves; called members
// only. An unsynchronized stream over a byte array.
package system.io;

import java.io.InputStream;

public class FastByteArrayInputStream extends InputStream {

	private final byte[] buf;
	private final int count;
	private int pos;
	private int mark;

	public FastByteArrayInputStream(byte[] buf) {
		this(buf, buf.length);
	}

	public FastByteArrayInputStream(byte[] buf, int length) {
		this.buf = buf;
		this.count = Math.min(length, buf.length);
	}

	@Override
	public int read() {
		return pos < count ? buf[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (pos >= count)
			return -1;
		int n = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public long skip(long n) {
		long k = Math.max(0, Math.min(n, count - pos));
		pos += (int) k;
		return k;
	}

	@Override
	public int available() {
		return count - pos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readlimit) {
		mark = pos;
	}

	@Override
	public void reset() {
		pos = mark;
	}
}
