// Stand-in for org.xbrl.word.tagging.XlRangeContext, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** The sheet range being read; callers only hold it. */
public class XlRangeContext {
}
