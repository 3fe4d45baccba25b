// Stand-in for org.xbrl.word.tagging.core.TaggingOptions, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.core;

/** Options of automatic tagging. */
public class TaggingOptions {
	public void setAutoMergeTable4PDF(boolean autoMergeTable4PDF) {
	}

	public void setAutoWizardProcess(boolean autoWizardProcess) {
	}
}
