// Stand-in for com.aspose.words.FontSettings (commercial Aspose.Words, not served by any registry); called
// members only. Plain: keeps the font settings.
package com.aspose.words;

public class FontSettings {

	private static String defaultFontName;
	private static String[] fontsFolders = new String[0];
	private static boolean recursive;

	public static void setDefaultFontName(String name) {
		defaultFontName = name;
	}

	/** The folders to take fonts from (with their subfolders when recursive). */
	public static void setFontsFolders(String[] folders, boolean recursive) {
		fontsFolders = folders == null ? new String[0] : folders.clone();
		FontSettings.recursive = recursive;
	}
}
