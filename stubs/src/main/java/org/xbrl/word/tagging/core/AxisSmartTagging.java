// Stand-in for org.xbrl.word.tagging.core.AxisSmartTagging, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.core;

public class AxisSmartTagging {
}
