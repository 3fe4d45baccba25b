// Stand-in for org.xbrl.word.merge.WdOutlineLevel, a class of a library no registry serves; called members only.
package org.xbrl.word.merge;

public class WdOutlineLevel {
}
