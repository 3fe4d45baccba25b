// Stand-in for com.aspose.words.FontSettings (commercial Aspose.Words, not served by any registry); called
// members only. Plain: the font settings are taken and not kept (nothing reads them back).
package com.aspose.words;

public class FontSettings {

	public static void setDefaultFontName(String name) {
	}

	/** The folders to take fonts from (with their subfolders when recursive). */
	public static void setFontsFolders(String[] folders, boolean recursive) {
	}
}
