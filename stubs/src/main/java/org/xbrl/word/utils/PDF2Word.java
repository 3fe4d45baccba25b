// Stand-in for the maker's org.xbrl.word.utils.PDF2Word (library not served by any registry):
// converts a PDF file to a Word document through a conversion service; plain: no conversion, empty result
// (callers then keep to the original input).
package org.xbrl.word.utils;

public class PDF2Word {

	/** Plain stand-in: the PDF at pdfFile is not converted; an empty array. */
	public byte[] convertTextInChannel(String pdfFile) {
		return new byte[0];
	}
}
