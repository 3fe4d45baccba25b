// Stand-in for com.aspose.words.SaveFormat (commercial Aspose.Words, not served by any registry); called
// members only. Output format codes.
package com.aspose.words;

public final class SaveFormat {

	public static final int DOCX = 20;
	public static final int PDF = 40;

	private SaveFormat() {
	}
}
