/*
 * Holds a single flag saying whether the tagged docx should be saved.
 */
package net.obsavex.cloud.word.tagging;

public class SmartTagOption {
	private boolean saveTaggedDocx;

	public boolean isSaveTaggedDocx() {
		return saveTaggedDocx;
	}

	public void setSaveTaggedDocx(boolean saveTaggedDocx) {
		this.saveTaggedDocx = saveTaggedDocx;
	}

}
