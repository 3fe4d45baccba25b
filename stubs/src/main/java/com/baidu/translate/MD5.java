// Stand-in for com.baidu.translate.MD5 (the Baidu translate API demo's helper, not served by any registry);
// called members only. MD5 digests with commons-codec.
package com.baidu.translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {

	/** The MD5 digest of the file's content as 32 lower-case hex digits; null when the file cannot be read. */
	public static String md5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			return null;
		}
	}
}
