// Stand-in for org.xbrl.word.tagging.WordProcessListener, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import net.obsavex.xbrl.core.XbrlInstance;

import org.xbrl.word.report.IXbrlBuilder;

/** Told of the steps of converting between Word and XBRL; each answer tells whether to go on. */
public interface WordProcessListener {
	boolean afterToWord(IWordDocument document);

	boolean afterTo2003Word(IWordDocument document);

	boolean beforeFromWord(IWordDocument document);

	boolean afterFromWord(IWordDocument document, XbrlInstance instance);

	boolean beforeBuildInstance(IWordDocument document, IXbrlBuilder builder, XbrlInstance instance);
}
