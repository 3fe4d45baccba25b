// Stand-in for org.xbrl.word.tagging.WdContentControl, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

public class WdContentControl {
}
