/*
 * Keeps one help directory per thread; getHelpDir returns null on any thread that has not called
 * setHelpDir.
 */
package net.obsavex.cloud.word.template;

public class HelpInstaller {
	// 当前存储的帮助文件所在目录。
	private static ThreadLocal<String> helpDir = new ThreadLocal<String>();

	public static void setHelpDir(String dir) {
		helpDir.set(dir);
	}

	public static String getHelpDir() {
		return helpDir.get();
	}
}
