// Stand-in for com.aspose.cells.License (commercial Aspose.Cells, not served by any registry); called members only.
// A licence stand-in refuses every licence: setLicense always throws.
package com.aspose.cells;

import java.io.InputStream;

public class License {

	/** Always refused. */
	public void setLicense(InputStream licenseStream) {
		throw new IllegalStateException("Aspose.Cells licence refused: this is a stand-in without the product");
	}

	/** Always refused. */
	public void setLicense(String licenseFile) {
		throw new IllegalStateException("Aspose.Cells licence refused: this is a stand-in without the product");
	}
}
