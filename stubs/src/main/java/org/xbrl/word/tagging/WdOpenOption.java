// Stand-in for org.xbrl.word.tagging.WdOpenOption, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** Options for opening a Word document. */
public enum WdOpenOption {
	All, AllNoFix
}
