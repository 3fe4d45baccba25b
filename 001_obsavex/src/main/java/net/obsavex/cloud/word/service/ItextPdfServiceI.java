/*
 * Converts HTML content or an HTML file into a PDF at an output path, reporting success as a
 * boolean, and runs a watermark job.
 */
package net.obsavex.cloud.word.service;

import java.io.IOException;

public interface ItextPdfServiceI {
	public boolean manipulatePdf(String htmlContent, String outputFile, Boolean pageSize);

	public boolean manipulatePdf(String htmlFile, String outputFile);

	public void taskJobWaterMark() throws IOException;
}
