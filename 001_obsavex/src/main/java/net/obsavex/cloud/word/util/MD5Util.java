/*
 * Computes MD5 digests of a file's bytes, a string's UTF-8 bytes or a byte array. Each returns 32
 * lowercase hex characters, or prints the trace and returns null on failure.
 */
package net.obsavex.cloud.word.util;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import system.io.IOHelper;

public class MD5Util {

	public static void main(String[] args) {
		String name = "张三";

		System.out.println(MD5Util.md5("PASSWORD_PLACEHOLDER"));
	}

	/**
	 * Catches Throwable, so a missing or unreadable file gives null.
	 */
	public static String md5File(String fileName) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(IOHelper.toBytes(new FileInputStream(fileName)));

			byte[] b = md.digest();
			StringBuffer sb = new StringBuffer("");

			// Java bytes are signed: adding 256 maps -1 to 255, which prints as "ff". Values below
			// 16 get a leading "0", so 10 becomes "0a", keeping two characters per byte.
			for (int i = 0; i < b.length; i++) {
				int aa = b[i];
				if (aa < 0) {
					aa += 256;
				}
				if (aa < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(aa));
			}

			return sb.toString();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * A null argument throws inside the try, so the method prints the trace and returns null.
	 */
	public static String md5(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(data.getBytes("UTF-8"));

			byte[] b = md.digest();
			StringBuffer sb = new StringBuffer("");

			for (int i = 0; i < b.length; i++) {
				int aa = b[i];
				if (aa < 0) {
					aa += 256;
				}
				if (aa < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(aa));
			}

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 计算byte数组的MD5
	 */
	public static String md5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			byte[] b = md.digest();

			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < b.length; i++) {
				int aa = b[i];
				if (aa < 0) {
					aa += 256;
				}
				if (aa < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(aa));
			}

			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

}
