// Stand-in for the maker's org.xbrl.word.utils.ImageUtils (library not served by any registry):
// recognises image data by its signature bytes.
package org.xbrl.word.utils;

public final class ImageUtils {
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

	private ImageUtils() {
	}

	/** Whether data starts with the PNG signature. */
	public static boolean isPNG(byte[] data) {
		if (data == null || data.length < PNG.length) {
			return false;
		}
		for (int i = 0; i < PNG.length; i++) {
			if (data[i] != PNG[i]) {
				return false;
			}
		}
		return true;
	}

	/** Whether data starts with the JPEG start-of-image marker FF D8 FF. */
	public static boolean isJPEG(byte[] data) {
		return data != null && data.length >= 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8
				&& data[2] == (byte) 0xFF;
	}
}
